package com.effect;

import java.util.Random;

import panorama.activity.R;

/**
 * The table of capture effects. The id is what the engine's getEffect(handle, id) applies:
 * 0 none, 1 grey (R = G = B = luma), 2 sepia (the usual sepia matrix, R > G > B),
 * 3 negative (255 - each channel).
 */
public class EffectUtil {

	private static final EffectItem[] EFFECTS = {
		new EffectItem(0, "None", "none.png"),
		new EffectItem(1, "Grey", "grey.png"),
		new EffectItem(2, "Sepia", "sepia.png"),
		new EffectItem(3, "Negative", "negative.png"),
	};

	/**
	 * Parallel to EFFECTS: LABELS[i] is the label of EFFECTS[i], so both arrays must keep the same
	 * length and order.
	 */
	private static final int[] LABELS = {
		R.string.effect_none, R.string.effect_grey, R.string.effect_sepia, R.string.effect_negative,
	};

	private static final Random random = new Random();

	public static int getEffectCount() {
		return EFFECTS.length;
	}

	public static EffectItem getEffect(int index) {
		return EFFECTS[index];
	}

	public static int getLabelResId(int index) {
		return LABELS[index];
	}

	/** Label string resource of the effect with this id. */
	public static int getEffectName(int id) {
		return LABELS[positionOf(id, false)];
	}

	/** Display position of an effect; with isTop the order is reversed, as in EffectAdapter. */
	public static int positionOf(int id, boolean isTop) {
		// An id not in the table falls back to position 0.
		int index = 0;
		for (int i = 0; i < EFFECTS.length; i++) {
			if (EFFECTS[i].getId() == id) {
				index = i;
				break;
			}
		}
		// With four effects, id 3 is at position 3, or at 0 when isTop.
		return isTop ? EFFECTS.length - 1 - index : index;
	}

	public static int randomEffectId() {
		return EFFECTS[random.nextInt(EFFECTS.length)].getId();
	}

	/** A random effect other than the current one. */
	public static int getRandomEffectId(int currentId) {
		// Draws from one slot fewer and skips the current one: with the current effect at position
		// 1, draws 0, 1, 2 become 0, 2, 3. The table needs at least two effects.
		int index = random.nextInt(EFFECTS.length - 1);
		if (index >= positionOf(currentId, false))
			index++;
		return EFFECTS[index].getId();
	}

	/** All effects sit in one scrolling row. */
	public static int columnCount() {
		return EFFECTS.length;
	}
}
