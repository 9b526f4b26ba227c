package com.effect;

/**
 * One capture effect: its engine id, its name and its thumbnail under assets/effect/.
 */
public class EffectItem {

	private final int id;
	private final String name;
	private final String fileName;

	/**
	 * Package-private, so only classes in com.effect, such as EffectUtil's table, can create an
	 * item.
	 */
	EffectItem(int id, String name, String fileName) {
		this.id = id;
		this.name = name;
		this.fileName = fileName;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getFileName() {
		return fileName;
	}
}
