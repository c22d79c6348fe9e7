/*
 * Hosts a virtual machine whose whole state lives in one byte array. readResources or loadResource
 * fills that memory from a resource stream and must run before startVm, which starts a thread that
 * runs the event loop in run. Input callbacks, paint, visibility changes, postData and opcode 3
 * queue events under the static eventLock. The loop delivers them one at a time by writing the
 * matching handler address, taken from the table set by opcode 0, into the table's first word
 * between beginEvent and endEvent. Native calls arrive through executeOpcode, which switches on
 * code[2] and reads its arguments as consecutive words from address code[29]. Host objects live in
 * the objects table and are named by slot index, and the upper half of memory is a first-fit heap
 * served by opcodes 14 and 15.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class VirtualMachineCanvas extends BaseCanvas implements Runnable,
        CommandListener {
    /**
     * Used for application properties (opcode 5), platform requests, the display that shows the
     * text box, and notifyDestroyed.
     */
    private MIDlet midlet;

    /**
     * Opcode 7 parks the calling thread on this lock while the text box is shown; commandAction
     * wakes it.
     */
    private final Object inputLock = new Object();
    /**
     * Shared input box. Every opcode 7 call resets its title, size, constraints and text, so the
     * size of 1 given here is replaced before the box is shown.
     */
    private final TextBox textBox = new TextBox("", "", 1, TextField.ANY);

    /**
     * Written by commandAction before it notifies inputLock; true unless the chosen command has
     * type CANCEL.
     */
    private boolean confirmed;

    /**
     * Graphics of the holder's canvas, captured in startVm; opcode 21 with index 0 returns drawing
     * to it.
     */
    private Graphics screenGraphics = null;
    /**
     * Target of every drawing opcode; opcode 21 switches it between the screen and an image's
     * Graphics.
     */
    private Graphics currentGraphics = null;
    /**
     * Slot index of the current target, 0 for the screen; opcode 21 hands the old value back so
     * the VM can restore it.
     */
    private int currentGraphicsIndex;

    /**
     * Host objects addressed by slot index. After clearObjects or startVm, slot 0 holds this
     * canvas, and allocateSlot never returns slot 0, so 0 doubles as the failure result of the
     * creating opcodes. The table starts empty, so the first clearObjects call in initMemory
     * releases nothing.
     */
    protected Object[] objects = new Object[0];
    
    /**
     * Address of the handler table in memory, set by opcode 0. Word 0 receives the handler to run.
     * The words at +4, +8, +12, +16, +20 and +24 hold the key-press, data, pointer-press,
     * key-release, drag and pointer-release handlers. Events 8 and 9 read their handlers from +284
     * and +292, and event arguments are written from +28.
     */
    private int handlerTable;
    /**
     * Value the key-press slot held when opcode 0 installed the table; input callbacks post
     * nothing for a slot that still holds this value.
     */
    private int unsetHandler;
    
    private Random random = new Random();

    /**
     * The only instance whose run loop keeps going; the loop exits as soon as this field no longer
     * refers to it.
     */
    protected static VirtualMachineCanvas activeInstance = null;

    /**
     * Chosen by opcode 0. When set, delivered data is appended to the Vector in slot 1 instead of
     * being copied to handlerTable + 28.
     */
    private boolean useVectorBuffer = false;
    /**
     * Size of memory, read from the stream header by readResources.
     */
    private int memorySize = 0;

    /**
     * True while run is inside its event loop; startVm spins on it so that a restart waits for
     * this instance's old loop to leave.
     */
    private boolean running = false;
    /**
     * Static, so queue changes and event delivery are serialized across all instances; postEvent
     * and clearEvents notify it to wake an idle loop.
     */
    private static Object eventLock = new Object();
    /**
     * Entries are {Long due time in ms, Integer handler}, kept sorted by due time with ties in
     * arrival order.
     */
    private Vector timedEvents = new Vector();
    /**
     * Entries are {Byte event id, data}, delivered first in, first out.
     */
    private Vector pendingEvents = new Vector();
    /**
     * Byte arrays from postData, delivered in order once no timed event is due and pendingEvents
     * is empty.
     */
    private Vector pendingData = new Vector();

    /**
     * Set by opcode 17 just before it starts a thread; that thread makes the request and returns
     * instead of entering the event loop.
     */
    private String platformUrl = null;

    /**
     * True between showNotify and hideNotify; opcode 111 changes playback only while a VM canvas
     * is visible.
     */
    private boolean visible = false;

    /**
     * Upper bound in ms on how long the idle loop waits on eventLock.
     */
    private static long maxWaitMillis = 10000;

    /**
     * Width seen at the first showNotify; a different width later makes checkScreen block drawing.
     */
    private static int initialWidth = 0;
    /**
     * Latest width reported by sizeChanged.
     */
    private static int screenWidth = 0;
    /**
     * Set when the width changes; checkScreen turns it into a single event 9 once drawing is
     * allowed again.
     */
    private static boolean resizePending = false;
    /**
     * Supplies the canvas whose Graphics and flushGraphics the VM draws through.
     */
    private DisplayHolder canvasHolder = new DisplayHolder(this);

    /**
     * Chunks read from the resource stream. Chunk 0 is the initial memory image; opcodes 70, 80,
     * 81 and 110 take later chunks by index.
     */
    private byte[][] resources = null;

    /**
     * The text box gets Ok and Cancel, and commandAction treats any command other than CANCEL as
     * confirmation.
     */
    public VirtualMachineCanvas(MIDlet midlet) {
        super(false);
        setFullScreenMode(true);
        
        this.midlet = midlet;
        textBox.addCommand(new Command("Ok", Command.OK, 0));
        textBox.addCommand(new Command("Cancel", Command.CANCEL, 0));
        textBox.setCommandListener(this);
    }

    /**
     * Releases all host objects, then rebuilds memory from chunk 0 and lays out an empty heap.
     * Needs at least one loaded chunk and a memorySize no smaller than chunk 0.
     */
    private void initMemory() {
        clearObjects();
        memory = new byte[memorySize];
        System.arraycopy(resources[0], 0, memory, 0, resources[0].length);
        // the heap runs from the middle to the end of memory, where a block in use of no size closes it
        writeBlockHeader(memory.length / 2 + 16, (byte) 0, memory.length - memory.length / 2 - 24);
        // Marked in use, so free never merges past it, and allocateBlock steps over it to the end
        // and gives up.
        writeBlockHeader(memory.length - 4, (byte) 1, 0);
    }

    /**
     * Stream layout: a skipped int, the memory size, a skipped UTF string, then chunks, each an
     * int length followed by that many bytes. Reading stops at the first IOException; the complete
     * chunks read so far become resources and memory is rebuilt. Any other throwable closes the
     * stream and is rethrown without touching resources.
     */
    public final void readResources(InputStream in) {
        // Wraps only when needed, so an existing DataInputStream is read directly.
        DataInputStream dis = (in instanceof DataInputStream) ? (DataInputStream) in
                : new DataInputStream(in);
        Vector chunks = new Vector();

        try {
            dis.readInt();
            memorySize = dis.readInt();
            dis.readUTF();
            int length = dis.readInt();
            // resources are read until the stream ends
            do {
                byte[] buf = new byte[length];
                dis.readFully(buf);
                chunks.addElement(buf);
                // The next chunk's length is read here, so a stream that ends cleanly after a
                // chunk lands in the catch below. A chunk cut short in readFully is dropped.
                length = dis.readInt();
            } while (true);
        } catch (IOException endOfData) {
            try {
                dis.close();
            } catch (IOException closeError) {
            }
            byte[][] loaded = new byte[chunks.size()][];
            for (int j = 0; j < loaded.length; j++) {
                loaded[j] = (byte[]) chunks.elementAt(j);
            }
            resources = loaded;
            initMemory();
        } catch (Throwable t) {
            try {
                dis.close();
            } catch (IOException closeError) {
            }
            throw t;
        }
    }

    /**
     * Reads a class-path resource relative to this class; readResources closes the stream.
     */
    public final void loadResource(String name) {
        readResources(this.getClass().getResourceAsStream(name));
    }

    /**
     * Starts the VM on memory that is already loaded. Graphics and a fresh object table are set
     * before the thread starts, so both exist by the time any event is handled.
     */
    public void startVm() {
        screenGraphics = canvasHolder.canvas.getGraphics();
        currentGraphics = screenGraphics;
        currentGraphicsIndex = 0;

        objects = new Object[16];
        objects[0] = this;

        // A different instance still marked active loses its queued events and host objects.
        if (activeInstance != this && activeInstance != null) {
            stopPrevious();
        }
        // Clearing activeInstance makes whichever loop is running, this instance's or another's,
        // leave at its next check. clearEvents then wakes that loop if it is waiting on eventLock.
        activeInstance = null;
        clearEvents();
        // Waits on this instance's own running flag, that is, for its previous loop to leave;
        // another instance's loop is not waited for.
        while (running) {
            Thread.yield();
        }

        activeInstance = this;
        // The new thread enters the event loop in run, because platformUrl is null unless opcode
        // 17 set it.
        new Thread(this).start();
        // One beginEvent/endEvent pair on the calling thread, the same pair the loop puts around
        // each delivered event, with no handler written first.
        beginEvent();
        endEvent();
    }

    /**
     * Requires activeInstance to be non-null. Empties its queues and releases its host objects,
     * media players included.
     */
    public final void stopPrevious() {
        activeInstance.clearEvents();
        activeInstance.clearObjects();
    }

    /**
     * The queues are emptied before eventLock is notified, so a loop that wakes finds nothing to
     * deliver.
     */
    private void clearEvents() {
        timedEvents.removeAllElements();
        pendingEvents.removeAllElements();
        pendingData.removeAllElements();
        synchronized (eventLock) {
            eventLock.notify();
        }
    }

    /**
     * A non-zero delay makes a timed event whatever eventId is, and its data must be the Integer
     * handler address that the loop writes into the table. With delay 0, id 2 goes to pendingData
     * and every other id goes to pendingEvents.
     */
    protected final void postEvent(byte eventId, Object data, long delay) {
        synchronized (eventLock) {
            if (delay != 0) {
                // Converted to an absolute due time. Example: with queued times 100 and 200, a new
                // 150 is inserted at index 1. A new 200 goes after the existing 200, because the
                // test is strictly less than.
                delay += System.currentTimeMillis();
                boolean inserted = false;
                for (int i = 0; i < timedEvents.size(); i++) {
                    if (delay < ((Long) ((Object[]) timedEvents
                            .elementAt(i))[0]).longValue()) {
                        timedEvents.insertElementAt(new Object[] {
                                new Long(delay), data }, i);
                        inserted = true;
                        break;
                    }
                }
                if (!inserted) {
                    timedEvents.addElement(new Object[] { new Long(delay),
                            data });
                }
            } else if (eventId == 2) {
                pendingData.addElement(data);
            } else {
                pendingEvents.addElement(new Object[] { new Byte(eventId),
                        data });
            }
            // Wakes a waiting loop, so a new event is not held up until the wait times out.
            eventLock.notify();
        }
    }

    /**
     * Does two jobs. A thread started by opcode 17 finds platformUrl set, makes the platform
     * request, clears the URL and returns. Otherwise it runs the event loop: each pass delivers at
     * most one event, trying a due timed event first, then pendingEvents, then pendingData, and
     * waits only when nothing was delivered. An OutOfMemoryError anywhere in the loop goes to
     * handleOutOfMemory.
     */
    public final void run() {
        try {
            synchronized (this) {
                if (platformUrl != null) {
                    try {
                        midlet.platformRequest(platformUrl);
                    } catch (ConnectionNotFoundException e) {
                        e.printStackTrace();
                    }
                    platformUrl = null;
                    return;
                }
            }

            running = true;
            // Checked once per pass, so when startVm changes activeInstance the loop leaves after
            // the event it is handling.
            while (activeInstance == this) {
                // The head is always the earliest due time, because postEvent keeps the list
                // sorted.
                Object[] timedEvent = timedEvents.isEmpty() ? null
                        : (Object[]) timedEvents.elementAt(0);
                Long nextTime = timedEvent == null ? null
                        : (Long) timedEvent[0];
                // A due event is delivered by writing its handler straight into word 0. The
                // continue restarts the pass, so another due timed event goes before any queued
                // input.
                if (nextTime != null
                        && System.currentTimeMillis() >= nextTime.longValue()) {
                    synchronized (eventLock) {
                        beginEvent();
                        writeInt(handlerTable, ((Integer) timedEvent[1]).intValue());
                        timedEvents.removeElement(timedEvent);
                        endEvent();
                        continue;
                    }
                }
                if (!pendingEvents.isEmpty()) {
                    synchronized (eventLock) {
                        beginEvent();
                        Object[] event = (Object[]) pendingEvents.firstElement();
                        Object data = event[1];
                        // Each case copies that event's handler from its slot into word 0 and
                        // writes its arguments from +28: a key code for ids 1 and 4, x and y for
                        // ids 3, 5 and 7. Id 0 carries its handler as the data itself, as opcode 3
                        // posts it with zero delay. Ids not listed write nothing but are still
                        // removed and closed with endEvent.
                        switch (((Byte) event[0]).byteValue()) {
                        case 0:
                            writeInt(handlerTable, ((Integer) data).intValue());
                            break;
                        case 1:
                            writeInt(handlerTable, readInt(handlerTable + 4));
                            writeInt(handlerTable + 28, ((Integer) data).intValue());
                            break;
                        case 3:
                            writeInt(handlerTable, readInt(handlerTable + 12));
                            writeInt(handlerTable + 28, ((int[]) data)[0]);
                            writeInt(handlerTable + 28 + 4, ((int[]) data)[1]);
                            break;
                        case 4:
                            writeInt(handlerTable, readInt(handlerTable + 16));
                            writeInt(handlerTable + 28, ((Integer) data).intValue());
                            break;
                        case 5:
                            writeInt(handlerTable, readInt(handlerTable + 20));
                            writeInt(handlerTable + 28, ((int[]) data)[0]);
                            writeInt(handlerTable + 28 + 4, ((int[]) data)[1]);
                            break;
                        // Passes the data to onMessage and returns from run, ending this thread's
                        // loop.
                        case 6:
                            onMessage(data);
                            return;
                        case 7:
                            writeInt(handlerTable, readInt(handlerTable + 24));
                            writeInt(handlerTable + 28, ((int[]) data)[0]);
                            writeInt(handlerTable + 28 + 4, ((int[]) data)[1]);
                            break;
                        // Posted by hideNotify.
                        case 8:
                            writeInt(handlerTable, readInt(handlerTable + 284));
                            break;
                        // Posted by paint and checkScreen.
                        case 9:
                            writeInt(handlerTable, readInt(handlerTable + 292));
                            break;
                        }
                        pendingEvents.removeElementAt(0);
                        endEvent();
                        continue;
                    }
                }
                if (!pendingData.isEmpty()) {
                    synchronized (eventLock) {
                        beginEvent();
                        Object data = pendingData.firstElement();
                        // The data handler at +8 runs with the array either appended to the Vector
                        // in slot 1 or copied to +28 at its full length.
                        writeInt(handlerTable, readInt(handlerTable + 8));
                        if (useVectorBuffer)
                            ((Vector) objects[1]).addElement(data);
                        else
                            System.arraycopy((byte[]) data, 0, memory,
                                    handlerTable + 28, ((byte[]) data).length);
                        pendingData.removeElementAt(0);
                        endEvent();
                        continue;
                    }
                }

                synchronized (eventLock) {
                    try {
                        // Idle wait, bounded by maxWaitMillis or by the next due time. Example: an
                        // event due in 250 ms gives wait(250). A due time already passed gives 0,
                        // which skips the wait so the next pass delivers the event. The wait
                        // happens only when the delay is positive and no larger than
                        // maxWaitMillis.
                        long delay = maxWaitMillis;
                        if (nextTime != null) {
                            delay = nextTime.longValue()
                                    - System.currentTimeMillis();
                            if (delay < 0) {
                                delay = 0;
                            }
                        }
                        if (delay > 0 && delay <= maxWaitMillis) {
                            eventLock.wait(delay);
                        }
                    } catch (InterruptedException ignored) {
                    }
                }
            }
            // Reached only after activeInstance changes; it lets the spin in startVm proceed.
            running = false;
        } catch (OutOfMemoryError e) {
            handleOutOfMemory(e);
        }
    }
    
    /**
     * Hook for event 6; does nothing here.
     */
    public void onMessage(Object data) {
    }

    /**
     * Prints and rethrows, so the event thread ends; it can be overridden.
     */
    protected void handleOutOfMemory(OutOfMemoryError e) {
        e.printStackTrace();
        throw e;
    }

    /**
     * When the width differs from the one seen at the first showNotify, it paints a notice and
     * returns false, so callers skip drawing and flushing. Example: started 240 wide and rotated
     * to 320, the notice shows. Rotated back to 240, sizeChanged marks a resize, this check passes
     * and posts event 9 once, and clearing the flag means later calls post nothing more.
     */
    private boolean checkScreen(Graphics g) {
        if (initialWidth != 0 && initialWidth != screenWidth) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, getHeight());
            g.setColor(0xFFFFFF);
            g.drawString("Please switch screen back", screenWidth / 2,
                    getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
            flushGraphics();
            return false;
        }

        if (resizePending) {
            resizePending = false;
            postEvent((byte) 9, null, 0);
        }
        return true;
    }

    /**
     * The first call fixes the reference width; later calls repaint, which can post event 9
     * through paint.
     */
    public void showNotify() {
        if (initialWidth == 0) {
            screenWidth = getWidth();
            initialWidth = screenWidth;
        } else {
            repaint();
        }
        visible = true;
    }
    
    /**
     * Only a width change counts; a change in height alone is ignored.
     */
    public void sizeChanged(int width, int height) {
        if (screenWidth != width) {
            resizePending = true;
            screenWidth = width;
            repaint();
        }
    }

    /**
     * Draws nothing itself. Once checkScreen passes, it posts event 9 only while repaintRequests
     * is non-zero.
     */
    public void paint(Graphics g) {
        if (checkScreen(g))
            if (repaintRequests != 0)
                postEvent((byte) 9, null, 0);
    }

    /**
     * Showing the text box for opcode 7 also hides this canvas, so that case is skipped: media
     * keeps playing and no event 8 is posted. Only the active instance reacts.
     */
    public void hideNotify() {
        visible = false;
        Display display = Display.getDisplay(midlet);
        if (display.getCurrent() != textBox)
            if (activeInstance == this) {
                MediaPlayer.stopAll();
                postEvent((byte) 8, null, 0);
            }
    }

    /**
     * Posts from the UI thread only when the VM has put a handler in the matching slot. The four
     * methods below follow the same pattern with slots +16, +12, +20 and +24.
     */
    public void keyPressed(int keyCode) {
        if (readInt(handlerTable + 4) != unsetHandler)
            postEvent((byte) 1, new Integer(keyCode), 0);
    }

    public void keyReleased(int keyCode) {
        if (readInt(handlerTable + 16) != unsetHandler)
            postEvent((byte) 4, new Integer(keyCode), 0);
    }

    public void pointerPressed(int x, int y) {
        if (readInt(handlerTable + 12) != unsetHandler)
            postEvent((byte) 3, new int[] { x, y }, 0);
    }

    public void pointerDragged(int x, int y) {
        if (readInt(handlerTable + 20) != unsetHandler)
            postEvent((byte) 5, new int[] { x, y }, 0);
    }

    public void pointerReleased(int x, int y) {
        if (readInt(handlerTable + 24) != unsetHandler)
            postEvent((byte) 7, new int[] { x, y }, 0);
    }

    /**
     * Queues a byte array for the data handler and returns at once.
     */
    public final void postData(byte data[]) {
        postEvent((byte) 2, data, 0);
    }

    /**
     * Polls every 100 ms until the loop has removed this exact array from pendingData, which
     * happens once its data has been handed over. contains compares arrays by identity. An
     * interrupt ends the wait early.
     */
    public final void postDataAndWait(byte data[]) {
        postEvent((byte) 2, data, 0);
        try {
            while (pendingData.contains(data)) {
                synchronized (waitLock) {
                    waitLock.wait(100);
                }
            }
        } catch (InterruptedException e) {
        }
    }

    /**
     * Runs one native call: code[2] picks the operation, and the arguments are words in memory
     * from address code[29]. Results usually overwrite the first argument word. An
     * IllegalArgumentException, including the one from unknownOpcode, is printed and execution
     * goes on; any other exception leaves this method.
     */
    protected final void executeOpcode() {
        try {
        switch (code[2]) {
        case 0: // set the event handler table
            // The sentinel comes from the key-press slot, so that slot must hold the no-handler
            // value at this moment. Every slot left without a handler must hold the same value.
            handlerTable = readInt(code[29]);
            useVectorBuffer = readInt(code[29] + 4) == 1;
            unsetHandler = readInt(handlerTable + 4);
            break;
        case 1:
            // Ends the call by throwing abortException.
            throw abortException;
        case 2:
            // The format string's address is the word at code[29] + 8, with its arguments after
            // it; no newline is added.
            logText(formatString(code[29] + 8));
            break;
        case 3: // schedule a delayed event
            // The handler comes from the first word and the delay in ms from the second. A delay
            // of 0 routes the event to pendingEvents as event 0, so it runs on the next pass
            // instead of through the timed list.
            postEvent((byte) 0, new Integer(readInt(code[29])), readInt(code[29] + 4));
            break;
        case 4: // nativeRandomInt()
            writeInt(code[29], random.nextInt());
            break;
        case 5: // getProperty(char* key)
            // Starts empty, so any failure still writes an empty string. This includes a missing
            // property, whose null value makes encodeUtf8 throw.
            byte[] propValue = new byte[0];
            try {
                String key = readString(readInt(code[29]));
                String value = midlet.getAppProperty(key);
                propValue = encodeUtf8(value);
            } catch (Throwable t) {
            }
            // The result goes to handlerTable + 28 as a zero-terminated string, not to the
            // argument area.
            System.arraycopy(propValue, 0, memory, handlerTable + 28, propValue.length);
            memory[handlerTable + 28 + propValue.length] = 0;
            break;
        case 6:
            writeLong(readInt(code[29]), System.currentTimeMillis());
            break;
        case 7: // input text
            // Arguments are the title pointer, text buffer pointer, maximum size and constraints.
            // The maximum size is set before the text because TextBox.setString rejects text
            // longer than the current maximum.
            textBox.setTitle(readString(readInt(code[29])));
            textBox.setMaxSize(readInt(code[29] + 8));
            textBox.setConstraints(readInt(code[29] + 12));
            textBox.setString(readString(readInt(code[29] + 4)));

            // Blocks the calling thread until commandAction notifies inputLock; hideNotify ignores
            // this switch away from the canvas.
            Display.getDisplay(midlet).setCurrent(textBox);
            try {
                synchronized (inputLock) {
                    inputLock.wait();
                }
            } catch (InterruptedException ignored) {
            }
            // Confirmed text is written back into the same buffer with a terminator. The buffer
            // needs room for the UTF-8 bytes, which can outnumber the characters, plus one.
            if (confirmed) {
                byte value[] = encodeUtf8(textBox.getString());
                System.arraycopy(value, 0, memory, readInt(code[29] + 4),
                        value.length);
                memory[readInt(code[29] + 4) + value.length] = 0;
            }
            Display.getDisplay(midlet).setCurrent(this);
            break;
        case 8: // strcpy
            // Copies bytes from src up to and including its zero terminator.
            int dst = readInt(code[29]);
            int src = readInt(code[29] + 4);
            while (memory[src] != 0) {
                memory[dst++] = memory[src++];
            }
            memory[dst] = memory[src];
            break;
        case 9: // memcopy
            // Arguments are destination, source and length; System.arraycopy handles overlapping
            // ranges within one array.
            System.arraycopy(memory, readInt(code[29] + 4), memory, readInt(code[29]), readInt(code[29] + 8));
            break;
        // Accepted and ignored.
        case 10:
        case 11:
        case 26:
        case 87:
            break;
        case 12: // nativeReleaseObject(int id)
            // Releases a media player in the slot before clearing it.
            releaseObject(readInt(code[29]));
            break;
        case 13: // nativeGetValue(int id)
            // Replaces the id with the result of getHostValue, which is 0 unless a subclass
            // overrides it.
            writeInt(code[29], getHostValue(readInt(code[29])));
            break;
        case 14: // malloc(int bytes)
            // Writes the data address of the new block, or 0 when no free block is large enough.
            writeInt(code[29], allocateBlock(readInt(code[29])));
            break;
        case 15: // free()
            // The header sits 4 bytes before the address the VM holds, and only the following
            // block is merged. Example: a block at 516 of size 20 whose neighbour at 540 is free
            // with size 456 becomes one free block at 516 of size 20 + 4 + 456 = 480.
            int addr = readInt(code[29]) - 4;
            int size = readBlockSize(addr);
            if (memory[addr + size + 4] == 0) {
                int nextSize = readBlockSize(addr + size + 4);
                writeBlockHeader(addr, (byte) 0, size + 4 + nextSize);
            } else {
                memory[addr] = 0;
            }
            break;
        case 16: // abs(int x)
            writeInt(code[29], Math.abs(readInt(code[29])));
            break;
        case 17: // openUrl(char* s)
            // A null pointer or an empty string destroys the MIDlet instead of opening anything.
            if (readInt(code[29]) == 0) {
                midlet.notifyDestroyed();
                break;
            }
            String url = readString(readInt(code[29]));
            if (url.length() == 0) {
               midlet.notifyDestroyed();
               break;                
            }
            platformUrl = url;
            // The request runs on its own thread through the platformUrl branch of run, so this
            // call returns at once.
            new Thread(this).start();
            break;
        case 18: // delay(int ms)
            try {
                // Sleeps the calling thread for the given number of ms.
                Thread.sleep(readInt(code[29]));
            } catch (Exception ignored) {
            }
            break;
        case 19: // sprintf
            // The destination buffer is the third word and the format string address the fourth;
            // the result is UTF-8 encoded and zero-terminated.
            dst = readInt(code[29] + 8);
            byte value[] = encodeUtf8(formatString(code[29] + 12));
            System.arraycopy(value, 0, memory, dst, value.length);
            memory[dst + value.length] = 0;
            break;
        case 20: // flushGraphics
            // Nothing reaches the screen while checkScreen is showing its notice.
            if (checkScreen(getGraphics())) {
                canvasHolder.canvas.flushGraphics();
            }
            break;
        case 21: // setTarget
            // Index 0 returns to the screen. Any other index must hold a mutable Image, since
            // Image.getGraphics throws for immutable ones. The previous index is written back so
            // the VM can restore it.
            int index = readInt(code[29]);
            if (index == 0) {
                currentGraphics = screenGraphics;
            } else {
                currentGraphics = ((Image) objects[index]).getGraphics();
            }
            writeInt(code[29], currentGraphicsIndex);
            currentGraphicsIndex = index;
            break;
        case 22: // getWidth
            // Slot 0 is this canvas, so index 0 gives the screen size. The same holds for
            // getHeight below, and any other kind of object gives 0.
            if (objects[readInt(code[29])] instanceof Canvas) {
                writeInt(code[29],
                        ((Canvas) objects[readInt(code[29])]).getWidth());
                break;
            }
            if (objects[readInt(code[29])] instanceof Image) {
                writeInt(code[29],
                        ((Image) objects[readInt(code[29])]).getWidth());
                break;
            }
            writeInt(code[29], 0);
            break;
        case 23: // getHeight
            if (objects[readInt(code[29])] instanceof Canvas) {
                writeInt(code[29],
                        ((Canvas) objects[readInt(code[29])]).getHeight());
                break;
            }
            if (objects[readInt(code[29])] instanceof Image) {
                writeInt(code[29],
                        ((Image) objects[readInt(code[29])]).getHeight());
                break;
            }
            writeInt(code[29], 0);
            break;
        case 24: // remove
            // Slot 0 is never cleared. Unlike opcode 12, this does not release a media player
            // first.
            if (readInt(code[29]) != 0) {
                objects[readInt(code[29])] = null;
            }
            break;
        case 25: // div
            // 64-bit operands sit at +8 and +16, and the quotient overwrites the first. A zero
            // divisor throws ArithmeticException, which is not caught here; mod below uses the
            // same layout.
            writeLong(code[29] + 8, readLong(code[29] + 8)
                    / readLong(code[29] + 16));
            break;
        case 27: // mod
            writeLong(code[29] + 8, readLong(code[29] + 8)
                    % readLong(code[29] + 16));
            break;
        case 30: // clipRect
            // Drawing opcodes read their parameters as consecutive words, in the order of the
            // Graphics method they call, and draw on currentGraphics.
            currentGraphics.clipRect(readInt(code[29]), readInt(code[29] + 4),
                    readInt(code[29] + 8), readInt(code[29] + 12));
            break;
        case 31: // copyArea
            currentGraphics.copyArea(readInt(code[29]), readInt(code[29] + 4),
                    readInt(code[29] + 8), readInt(code[29] + 12),
                    readInt(code[29] + 16), readInt(code[29] + 20),
                    readInt(code[29] + 24));
            break;
        case 32: // drawArc
            currentGraphics.drawArc(readInt(code[29]), readInt(code[29] + 4),
                    readInt(code[29] + 8), readInt(code[29] + 12),
                    readInt(code[29] + 16), readInt(code[29] + 20));
            break;
        case 35: // drawImage(Image img, int x, int y, int opt)
            currentGraphics.drawImage((Image) objects[readInt(code[29])],
                    readInt(code[29] + 4), readInt(code[29] + 8),
                    readInt(code[29] + 12));
            break;
        case 36: // drawLine
            currentGraphics.drawLine(readInt(code[29]), readInt(code[29] + 4),
                    readInt(code[29] + 8), readInt(code[29] + 12));
            break;
        case 38: // drawRect
            currentGraphics.drawRect(readInt(code[29]), readInt(code[29] + 4),
                    readInt(code[29] + 8), readInt(code[29] + 12));
            break;
        case 39: // drawRegion
            currentGraphics.drawRegion((Image) objects[readInt(code[29])],
                    readInt(code[29] + 4), readInt(code[29] + 8),
                    readInt(code[29] + 12), readInt(code[29] + 16),
                    readInt(code[29] + 20), readInt(code[29] + 24),
                    readInt(code[29] + 28), readInt(code[29] + 32));
            break;
        case 40: // drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
            currentGraphics.drawRoundRect(readInt(code[29]),
                    readInt(code[29] + 4), readInt(code[29] + 8),
                    readInt(code[29] + 12), readInt(code[29] + 16),
                    readInt(code[29] + 20));
            break;
        case 41: // drawString(char* str, int x, int y, int opt)
            currentGraphics.drawString(readString(readInt(code[29])),
                    readInt(code[29] + 4), readInt(code[29] + 8), readInt(code[29] + 12));
            break;
        case 43: // fillArc
            currentGraphics.fillArc(readInt(code[29]), readInt(code[29] + 4),
                    readInt(code[29] + 8), readInt(code[29] + 12),
                    readInt(code[29] + 16), readInt(code[29] + 20));
            break;
        case 44: // fillRect
            currentGraphics.fillRect(readInt(code[29]), readInt(code[29] + 4),
                    readInt(code[29] + 8), readInt(code[29] + 12));
            break;
        case 45: // fillRoundRect
            currentGraphics.fillRoundRect(readInt(code[29]),
                    readInt(code[29] + 4), readInt(code[29] + 8),
                    readInt(code[29] + 12), readInt(code[29] + 16),
                    readInt(code[29] + 20));
            break;
        case 46: // fillTriangle
            currentGraphics.fillTriangle(readInt(code[29]),
                    readInt(code[29] + 4), readInt(code[29] + 8),
                    readInt(code[29] + 12), readInt(code[29] + 16),
                    readInt(code[29] + 20));
            break;
        case 61: // setClip
            currentGraphics.setClip(readInt(code[29]), readInt(code[29] + 4),
                    readInt(code[29] + 8), readInt(code[29] + 12));
            break;
        case 62: // setColor
            currentGraphics.setColor(readInt(code[29]));
            break;
        case 65: // setGrayScale
            currentGraphics.setGrayScale(readInt(code[29]));
            break;
        case 66: // setStrokeStyle
            currentGraphics.setStrokeStyle(readInt(code[29]));
            break;
        case 67: // translate(int x, int y)
            currentGraphics.translate(readInt(code[29]), readInt(code[29] + 4));
            break;
        case 68: // stringWidth
            // Measured with the current target's font.
            writeInt(code[29], currentGraphics.getFont().stringWidth(
                    readString(readInt(code[29]))));
            break;
        case 70: // imageInfo
            // Decodes an image from the chunk whose index is in the first word; the new slot index
            // replaces that word.
            index = allocateSlot();
            int resource = readInt(code[29]);
            objects[index] = Image.createImage(resources[resource], 0,
                    resources[resource].length);
            writeInt(code[29], index);
            break;
        case 71: // textureInfo
            index = allocateSlot();
            // A blank image of the given width and height, which opcode 21 can draw into.
            objects[index] = Image.createImage(readInt(code[29]), readInt(code[29] + 4));
            writeInt(code[29], index);
            break;
        case 80: // ninePatchInfo
            try {
                // On an IOException the slot stays null, so the next allocateSlot returns it
                // again, and the VM gets 0; opcode 81 behaves the same way.
                index = allocateSlot();
                resource = readInt(code[29]);
                objects[index] = new NinePatch(resources[resource]);
                writeInt(code[29], index);
            } catch (IOException e) {
                e.printStackTrace();
                writeInt(code[29], 0);
            }
            break;
        case 81: // animationInfo
            try {
                index = allocateSlot();
                objects[index] = new Animation(resources[readInt(code[29])]);
                writeInt(code[29], index);
            } catch (IOException e) {
                e.printStackTrace();
                writeInt(code[29], 0);
            }
            break;
        case 82: // createAnimationSequence
            index = allocateSlot();
            // The second word counts ints, read as little-endian values from the address in the
            // third word and grouped in pairs. Example: a count of 4 with values a, b, c, d gives
            // {{a, b}, {c, d}}. The count must be even.
            int frames[][] = new int[readInt(code[29] + 4) / 2][2];
            int frameAddr = readInt(code[29] + 8);
            for (int i = 0; i < readInt(code[29] + 4); i++) {
                frames[i / 2][i % 2] = (memory[frameAddr] & 0xff)
                        | ((memory[frameAddr + 1] & 0xff) << 8)
                        | ((memory[frameAddr + 2] & 0xff) << 16)
                        | (memory[frameAddr + 3] << 24);
                frameAddr += 4;
            }
            // The sequence is built by the Animation in the slot named by the first word and
            // stored in a new slot.
            objects[index] = ((Animation) objects[readInt(code[29])])
                    .createSequence(frames);
            writeInt(code[29], index);
            break;
        case 83: // ninePatchTile
            ((NinePatch) objects[readInt(code[29])]).drawTile(currentGraphics,
                    readInt(code[29] + 4), readInt(code[29] + 8),
                    (byte) readInt(code[29] + 12));
            break;
        // Arguments are the patch slot and four words, then a flag that is passed as true when it
        // is 0.
        case 84: // ninePatchStretch
            ((NinePatch) objects[readInt(code[29])]).drawFrame(
                    currentGraphics, readInt(code[29] + 4),
                    readInt(code[29] + 8), readInt(code[29] + 12),
                    readInt(code[29] + 16), readInt(code[29] + 20) == 0);
            break;
        case 85: // drawFilledString
            // Text is converted to the Animation's byte codes with toBytes before drawing.
            Animation anim = (Animation) objects[readInt(code[29])];
            String text = readString(readInt(code[29] + 4));
            int x = readInt(code[29] + 8);
            int y = readInt(code[29] + 12);
            int anchor = readInt(code[29] + 16);
            byte[] bytes = anim.toBytes(text);
            anim.drawBytes(currentGraphics, bytes, 0, bytes.length, x, y, anchor);
            break;
        // Same arguments as opcode 85, plus a colour in the sixth word.
        case 86: // drawBorderedString
            anim = (Animation) objects[readInt(code[29])];
            text = readString(readInt(code[29] + 4));
            x = readInt(code[29] + 8);
            y = readInt(code[29] + 12);
            anchor = readInt(code[29] + 16);
            int colour = readInt(code[29] + 20);
            anim.drawString(currentGraphics, anim.toBytes(text), x, y, anchor, colour);
            break;
        case 88: // getBytesWidth
            anim = (Animation) objects[readInt(code[29])];
            bytes = anim.toBytes(readString(readInt(code[29] + 4)));
            // Width of the text as the Animation would draw it.
            int width = anim.measure(bytes, 0, bytes.length);
            writeInt(code[29], width);
            break;
        case 89: // ninePatchDrawHorizontalLine
            ((NinePatch) objects[readInt(code[29])]).drawHorizontal(currentGraphics, readInt(code[29] + 4), readInt(code[29] + 8), readInt(code[29] + 12));
            break;
        case 90: // ninePatchDrawPart
            // Draws one region of the patch image with a transform. Region entries 0 to 3 go to
            // drawRegion as the source rectangle, and entries 4 and 5 give a point inside it. Each
            // case picks either that point or its distance from the far edge, swapped for
            // rotations, so the point ends up at (x, y).
            NinePatch patch = (NinePatch) objects[readInt(code[29])];
            x = readInt(code[29] + 4);
            y = readInt(code[29] + 8);
            byte region = (byte) readInt(code[29] + 12);
            byte transform = (byte) readInt(code[29] + 16);
        
            int mirroredX = 0;
            int mirroredY = 0;
            
            switch (transform) {
                case 1:
                    mirroredX = -patch.regions[region][4];
                    mirroredY = -(patch.regions[region][3] - patch.regions[region][5]);
                    break;
                // Example with width 10, entry 4 = 3 and x = 50: untransformed, the region is
                // drawn at 47. Here it is drawn at 50 - (10 - 3) = 43, so after the horizontal
                // mirror, column 3 lands at 43 + 7 = 50.
                case 2:
                    mirroredX = -(patch.regions[region][2] - patch.regions[region][4]);
                    mirroredY = -patch.regions[region][5];
                    break;
                case 3:
                    mirroredX = -(patch.regions[region][2] - patch.regions[region][4]);
                    mirroredY = -(patch.regions[region][3] - patch.regions[region][5]);
                    break;
                case 4:
                    mirroredX = -patch.regions[region][5];
                    mirroredY = -patch.regions[region][4];
                    break;
                case 5:
                    mirroredX = -(patch.regions[region][3] - patch.regions[region][5]);
                    mirroredY = -patch.regions[region][4];
                    break;
                case 6:
                    mirroredX = -patch.regions[region][5];
                    mirroredY = -(patch.regions[region][2] - patch.regions[region][4]);
                    break;
                case 7:
                    mirroredX = -(patch.regions[region][3] - patch.regions[region][5]);
                    mirroredY = -(patch.regions[region][2] - patch.regions[region][4]);
                    break;
                default:
                    mirroredX = -patch.regions[region][4];
                    mirroredY = -patch.regions[region][5];
                    break;
            }
            currentGraphics.drawRegion(patch.image, patch.regions[region][0], patch.regions[region][1], patch.regions[region][2], patch.regions[region][3], transform, mirroredX + x, mirroredY + y, Graphics.LEFT | Graphics.TOP);
            break;
        case 91: // animationGet
            anim = (Animation) objects[readInt(code[29])];
            // Property 3 gives the image height, 6 the frame and 7 the repeat value; other codes
            // leave the argument word unchanged.
            switch (readInt(code[29] + 4)) {
            case 3: // height
                writeInt(code[29], anim.image.getHeight());
                break;
            case 6: // frame
                writeInt(code[29], anim.frame);
                break;
            case 7: // repeat
                writeInt(code[29], anim.repeat);
                break;
            default:
                break;
            }
            break;
        case 92: // animationSet
            anim = (Animation) objects[readInt(code[29])];
            // Values are cut to a byte.
            switch (readInt(code[29] + 4)) {
            case 6: // frame
                anim.frame = (byte) readInt(code[29] + 8);
                break;
            case 7: // repeat
                anim.repeat = (byte) readInt(code[29] + 8);
                break;
            default:
                break;
            }
            break;
        case 93: // ninePatchGet
            // Field 8 reports how many regions there are; any other field returns that entry of
            // the region named in the second word.
            if (readInt(code[29] + 8) == 8) { // region count
                patch = (NinePatch) objects[readInt(code[29])];
                writeInt(code[29], patch.regions.length);
            } else {
                patch = (NinePatch) objects[readInt(code[29])];
                int regionIndex = readInt(code[29] + 4);
                writeInt(code[29], patch.regions[regionIndex][readInt(code[29] + 8)]);
            }
            break;
        case 94: // ninePatchSet
            patch = (NinePatch) objects[readInt(code[29])];
            int regionIndex = readInt(code[29] + 4);
            // Stored as a short.
            patch.regions[regionIndex][readInt(code[29] + 8)] = (short) readInt(code[29] + 12);
            break;
        // The vector opcodes keep byte arrays copied out of memory, so later writes to memory do
        // not change stored elements until they are copied back.
        case 100: // vectorNew
            index = allocateSlot();
            objects[index] = new Vector();
            writeInt(code[29], index);
            break;
        case 101: // vectorByteSize
            Vector vec = (Vector) objects[readInt(code[29])];
            int element = readInt(code[29] + 4);
            // Length of the element at the index in the second word.
            writeInt(code[29], ((byte[]) vec.elementAt(element)).length);
            break;
        case 102: // vectorAdd
            vec = (Vector) objects[readInt(code[29])];
            int offset = readInt(code[29] + 4);
            int sizeInBytes = readInt(code[29] + 8);
            byte[] block = new byte[sizeInBytes];
            System.arraycopy(memory, offset, block, 0, block.length);
            vec.addElement(block);
            break;
        case 103: // vectorRemove
            vec = (Vector) objects[readInt(code[29])];
            element = readInt(code[29] + 4);
            vec.removeElementAt(element);
            break;
        case 104: // vectorCopyFrom
            vec = (Vector) objects[readInt(code[29])];
            offset = readInt(code[29] + 4);
            element = readInt(code[29] + 8);
            block = (byte[]) vec.elementAt(element);
            // Copies the whole element; its own length decides how many bytes are written at the
            // offset.
            System.arraycopy(block, 0, memory, offset, block.length);
            break;
        case 105: // vectorCopyTo
            vec = (Vector) objects[readInt(code[29])];
            offset = readInt(code[29] + 4);
            element = readInt(code[29] + 8);
            block = (byte[]) vec.elementAt(element);
            // Overwrites an existing element from memory, copying exactly its length.
            System.arraycopy(memory, offset, block, 0, block.length);
            break;
        case 106: // vectorSize
            vec = (Vector) objects[readInt(code[29])];
            writeInt(code[29], vec.size());
            break;
        case 107: // vectorClear
            vec = (Vector) objects[readInt(code[29])];
            vec.removeAllElements();
            break;
        case 108: // vectorInsert
            vec = (Vector) objects[readInt(code[29])];
            offset = readInt(code[29] + 4);
            sizeInBytes = readInt(code[29] + 8);
            block = new byte[sizeInBytes];
            System.arraycopy(memory, offset, block, 0, block.length);
            // Inserted at the index in the fourth word.
            vec.insertElementAt(block, readInt(code[29] + 12));
            break;
        case 110: // mediaplayerInfo
            // The slot is taken before construction so the failure path can use it. If the player
            // cannot be built and the second word is 2, the VM still gets a slot, holding a plain
            // Object that opcode 111 and releaseObject pass over. Otherwise the VM gets 0 and the
            // slot is emptied.
            index = allocateSlot();
            try {
                resource = readInt(code[29]);
                objects[index] = new MediaPlayer(resources[resource], readInt(code[29] + 4));
                writeInt(code[29], index);
            } catch (Exception e) {
                System.out.println(e.toString());
                if (readInt(code[29] + 4) == 2) {
                    writeInt(code[29], index);
                    objects[index] = new Object();
                } else {
                    writeInt(code[29], 0);
                    objects[index] = null;
                }
            }
            break;
        case 111: // playpause media
            // Only a MediaPlayer is affected, only while not muted, and only while this canvas or
            // the current VM canvas is visible. A second word above 0 is passed to setPlaying as
            // true.
            Displayable current = Display.getDisplay(midlet).getCurrent();
            if (!MediaPlayer.muted && objects[readInt(code[29])] instanceof MediaPlayer) {
                if (visible ||
                        (current instanceof VirtualMachineCanvas
                        && ((VirtualMachineCanvas) current).visible)) {
                    MediaPlayer player = (MediaPlayer) objects[readInt(code[29])];
                    player.setPlaying(readInt(code[29] + 4) > 0);
                }
            }
            break;
        case 112: // muteAll
            // A static flag shared by all players; muting also stops every player at once.
            MediaPlayer.muted = (readInt(code[29]) != 0);
            if (MediaPlayer.muted) {
                MediaPlayer.stopAll();
            }
            break;
        case 113: // isMuted
            writeInt(code[29], MediaPlayer.muted ? 1 :0);
            break;
        default:
            unknownOpcode();
        }
        } catch (IllegalArgumentException t) {
            t.printStackTrace();
        }
    }
    
    /**
     * Prints without a newline; it can be overridden to send output elsewhere.
     */
    public void logText(String text) {
        System.out.print(text);
    }

    /**
     * executeOpcode catches and prints this IllegalArgumentException.
     */
    public void unknownOpcode() {
        throw new IllegalArgumentException("Unknow message");
    }

    /**
     * First-fit search over the heap from its start. The size is raised to the next multiple of 4
     * strictly above it: 10 becomes 12 and 12 becomes 16. Walking by size + 4 reaches the closing
     * header, whose size of 0 moves addr to memory.length and ends the search with 0.
     */
    private int allocateBlock(int blockSize) {
        int align = 4 - blockSize % 4;
        blockSize += align;
        int addr = memory.length / 2 + 16;
        do {
            if (addr >= memory.length) {
                break;
            }
            int currentSize = readBlockSize(addr);
            if (memory[addr] == 0 && blockSize <= currentSize) {
                // Example: in the fresh 476-byte block at 516, a request of 10 (12 after rounding)
                // leaves a free header at 516 + 12 + 4 = 532 with size 476 - 12 - 4 = 460, and 520
                // is returned.
                if (currentSize - blockSize < 4) {
                    blockSize = currentSize; // no room for a header after it: the block is taken whole
                } else {
                    writeBlockHeader(addr + blockSize + 4, (byte) 0,
                            currentSize - blockSize - 4);
                }
                writeBlockHeader(addr, (byte) 1, blockSize);
                return addr + 4;
            }
            addr += currentSize + 4;
        } while (true);
        return 0;
    }

    /**
     * The header is an in-use byte followed by the size as 24-bit little-endian, so sizes above
     * 16777215 lose their high bits.
     */
    private void writeBlockHeader(int addr, byte inUse, int blockSize) {
        memory[addr] = inUse;
        memory[addr + 1] = (byte) blockSize;
        memory[addr + 2] = (byte) (blockSize >> 8);
        memory[addr + 3] = (byte) (blockSize >> 16);
    }

    /**
     * Reads back the 24-bit size written by writeBlockHeader, ignoring the in-use byte.
     */
    private int readBlockSize(int addr) {
        return (memory[addr + 1] & 0xff) | ((memory[addr + 2] & 0xff) << 8)
                | ((memory[addr + 3] & 0xff) << 16);
    }

    /**
     * Returns the first empty slot from 1 upward without filling it, so the caller must store into
     * it before the next call. When every slot is full the table doubles and the search repeats:
     * with 16 full slots it grows to 32 and 16 is returned.
     */
    protected final int allocateSlot() {
        do {
            for (int i = 1; i < objects.length; i++) {
                if (objects[i] == null) {
                    return i;
                }
            }
            Object tmp[] = objects;
            objects = new Object[objects.length << 1];
            System.arraycopy(tmp, 0, objects, 0, tmp.length);
        } while (true);
    }

    /**
     * Releases every slot, slot 0 included, which only clears it, then starts a new 16-slot table
     * with this canvas in slot 0.
     */
    private void clearObjects() {
        for (int i = 0; i < objects.length; i++) {
            releaseObject(i);
        }

        objects = new Object[16];
        objects[0] = this;
    }

    /**
     * Hook for opcode 13.
     */
    protected int getHostValue(int id) {
        return 0;
    }

    /**
     * Media players are released before their slot is dropped; other objects are only cleared.
     */
    private void releaseObject(int index) {
        if (objects[index] instanceof MediaPlayer) {
            ((MediaPlayer) objects[index]).release();
        }
        objects[index] = null;
    }

    /**
     * The result is stored before the notify, so opcode 7 reads it after waking; notifyAll wakes
     * every thread waiting on inputLock.
     */
    public void commandAction(Command c, Displayable d) {
        if (c.getCommandType() == Command.CANCEL) {
            confirmed = false;
        } else {
            confirmed = true;
        }
        synchronized (inputLock) {
            inputLock.notifyAll();
        }
    }

    /**
     * Scans for the zero terminator and decodes the bytes before it; memory must hold a zero at or
     * after pointer.
     */
    private String readString(int pointer) {
        int end = pointer;
        while (memory[end] != 0) {
            end++;
        }
        return decodeUtf8(memory, pointer, end - pointer);
    }

    /**
     * Any exception from the UTF-8 decode, such as an unsupported encoding, leads to the fallback
     * below.
     */
    private static String decodeUtf8(byte[] buf, int offset, int length) {
        try {
            return new String(buf, offset, length, "UTF-8");
        } catch (Exception e) {
        }
        return new String(buf, offset, length); // platform default encoding
    }

    /**
     * A null string fails both attempts, so the NullPointerException from the second one reaches
     * the caller.
     */
    private static byte[] encodeUtf8(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (Exception e) {
        }
        return s.getBytes(); // platform default encoding
    }

    /**
     * When width is non-zero, zero-pads the decimal value on the left to that many digits.
     * Example: width 3 turns 7 into 007 and leaves 1234 as it is.
     */
    private static void appendPadded(StringBuffer dst, int width, long value) {
        if (width != 0) {
            String valueStr = "" + value;
            if (valueStr.length() < width) {
                for (int i = 0; i < width - valueStr.length(); i++) {
                    dst.append('0');
                }
            }
            dst.append(valueStr);
        } else {
            dst.append(value);
        }
    }

    /**
     * The word at pointer is the format string's address, and each following word is one argument.
     * For %c, %d, %i, %s and %l the argument is the address of the value; only %p prints the word
     * itself, and %% and %f use no argument. Literal bytes are appended as one char each, without
     * UTF-8 decoding.
     */
    private String formatString(int pointer) {
        StringBuffer dst = new StringBuffer();
        int width = 0;
        pointer += 4;
        int formatAddr = readInt(pointer - 4);
        do {
            if (memory[formatAddr] == 0) {
                break;
            }
            if (memory[formatAddr] == 37) {
                byte type = memory[++formatAddr];
                switch (type) {
                case 37: // %
                    dst.append('%');
                    // Cancels the increment below, so %% takes no argument.
                    pointer -= 4;
                    break;
                case 99: // c
                    // Appends the single byte at the argument's address as a char.
                    dst.append((char) memory[readInt(pointer)]);
                    break;
                case 100: // d
                case 105: // i
                    appendPadded(dst, width, readInt(readInt(pointer)));
                    break;
                case 112: // p
                    // Prints 8 hex digits: 0x1A2B becomes 100001a2b after the OR, and dropping the
                    // first digit leaves 0x00001a2b.
                    dst.append("0x").append(
                            Long.toString(((long) readInt(pointer)
                                    | 0x100000000l), 16).substring(1));
                    break;
                case 115: // s
                    dst.append(readString(readInt(pointer)));
                    break;
                case 108: // l
                    appendPadded(dst, width, readLong(readInt(pointer)));
                    break;
                // Not a float. The next byte is a digit that sets the zero-padding width for later
                // %d, %i and %l, and it stays set for the rest of the string. Example: %f3%d with
                // 7 gives 007.
                case 102: // f
                    width = memory[++formatAddr] - 48;              
                    pointer -= 4;
                    break;
                default:
                    // Unknown conversions throw a RuntimeException, which executeOpcode does not
                    // catch.
                    throw new RuntimeException();
                }
                pointer += 4;
            } else {
                dst.append((char) memory[formatAddr]);
            }
            formatAddr++;
        } while (true);
        return dst.toString();
    }
}
