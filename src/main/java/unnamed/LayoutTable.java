package unnamed;

/**
 * Fixed layout offsets. Each offset is {x, y} from the top left corner of the detail panel that
 * sits above the recipe grid and the recipe view.
 */
public final class LayoutTable {
    /**
     * Only entry 2 is read: half the width of the narrowest step tab.
     */
    public static final int[] baseSizes = { 0, 0, 10 };

    // The labels are drawn right aligned at their x, with the plate strip just right of it.
    public static final int[] leftLabelOffset = { 110, 5 };
    public static final int[] leftPlateOffset = { 112, 2 };
    public static final int[] rightLabelOffset = { 110, 21 };
    public static final int[] rightPlateOffset = { 112, 19 };
}
