/*
 * Holds three fixed public tables of resource attribute identifiers, split into group, style and
 * extra lists.
 */
package panorama.activity;

public final class AttrIds {
	public static final int [] attrGroupIds = new int[]{0x7f010001, 0x7f010002, 0x7f010003, 0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007};

	public static final int [] attrStyleIds = new int[]{0x7f010008, 0x7f010009, 0x7f01000a, 0x7f01000b, 0x7f01000c, 0x7f01000d, 0x7f01000e, 0x7f01000f, 0x7f010010, 0x7f010011, 0x7f010012};

	public static final int [] attrExtraIds = new int[]{0x7f010000};
}
