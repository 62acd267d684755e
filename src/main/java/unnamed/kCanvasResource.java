package unnamed;

/**
 * A resource the canvas holds for one loading step. StartupLoader frees it through
 * SaboresCanvas.freeResource before the next step runs.
 */
public interface kCanvasResource {
    void release();
}
