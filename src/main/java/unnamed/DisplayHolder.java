package unnamed;

/**
 * Holds the canvas that the virtual machine draws to and flushes.
 */
public final class DisplayHolder {
    public final VirtualMachineCanvas canvas;

    public DisplayHolder(VirtualMachineCanvas canvas) {
        this.canvas = canvas;
    }
}
