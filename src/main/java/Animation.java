/*
 * Plays animation sequences from a sprite sheet on wall-clock time. update advances frameIndex
 * once the current frame's time in milliseconds has passed and counts loops, and paint draws that
 * frame, or a fixed idle frame once playback stops. update must be called between paints for the
 * animation to move.
 */
import javax.microedition.lcdui.Graphics;

public final class Animation
{
    public SpriteSheet sprite;
    public int x;
    public int y;
    public boolean playing;
    private long startTime;
    public byte sequence;
    public byte frameIndex;
    private short idleFrame;
    private short loopsLeft;
    
    public Animation(final SpriteSheet sprite) {
        this.sprite = sprite;
    }
    
    /**
     * setSequence resets loopsLeft to 1, so the loop count is stored after it; a negative count
     * repeats forever.
     */
    public final void play(final int sequence, final int loops) {
        this.setSequence(sequence);
        this.loopsLeft = (short)loops;
    }
    
    public final void setSequence(final int sequence) {
        // Restarting the sequence already playing does nothing, and an index beyond the sheet's
        // sequence count is ignored.
        if (sequence != this.sequence || !this.playing) {
            if (this.sprite.getSequenceCount() > sequence) {
                this.playing = true;
                this.sequence = (byte)sequence;
                this.frameIndex = 0;
                this.startTime = System.currentTimeMillis();
                this.loopsLeft = 1;
            }
        }
    }
    
    public final void update() {
        if (this.playing) {
            final long elapsed = System.currentTimeMillis() - this.startTime;
            final byte currentSequence = this.sequence;
            final int currentFrame = this.frameIndex;
            // The value for the current frame is compared against elapsed milliseconds as that
            // frame's duration.
            if (elapsed >= this.sprite.stepDuration(currentSequence, currentFrame)) {
                ++this.frameIndex;
                if (this.frameIndex == this.sprite.getSequenceLength(this.sequence)) {
                    if (this.loopsLeft < 0) {
                        this.frameIndex = 0;
                    }
                    else {
                        // Example with loops 2: the first pass ends at 1 and restarts, the second
                        // ends at 0 and stops.
                        if (--this.loopsLeft <= 0) {
                            this.playing = false;
                            return;
                        }
                        this.frameIndex = 0;
                    }
                }
                // The timer restarts per frame, so each frame's duration counts from the moment
                // the previous one advanced.
                this.startTime = System.currentTimeMillis();
            }
        }
    }
    
    public final void paint(final Graphics g, final int anchor) {
        // Anchor bit 0x1 centres horizontally, 0x2 centres vertically, and 0x8 aligns right and
        // bottom, all using the size of the sequence's first frame.
        int x = this.x;
        int y = this.y;
        if ((anchor & 0x1) != 0x0) {
            x -= this.sprite.computeMaxWidth(this.sprite.sequenceGroup(this.sequence, 0)) >> 1;
        }
        else if ((anchor & 0x8) != 0x0) {
            x -= this.sprite.computeMaxWidth(this.sprite.sequenceGroup(this.sequence, 0));
        }
        if ((anchor & 0x2) != 0x0) {
            y -= this.sprite.computeMaxHeight(this.sprite.sequenceGroup(this.sequence, 0)) >> 1;
        }
        else if ((anchor & 0x8) != 0x0) {
            y -= this.sprite.computeMaxHeight(this.sprite.sequenceGroup(this.sequence, 0));
        }
        if (this.playing) {
            this.sprite.paintFrame(g, this.sprite.sequenceGroup(this.sequence, this.frameIndex), x, y, Graphics.TOP | Graphics.LEFT);
        }
        else {
            this.sprite.paintFrame(g, this.idleFrame, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * While playing this jumps within the sequence; when stopped it sets the idle frame, ignoring
     * indices outside the sheet.
     */
    public final void setFrame(final int frameIndex) {
        if (this.playing) {
            this.frameIndex = (byte)frameIndex;
        }
        else if (frameIndex >= 0 && frameIndex < this.sprite.getFrameCount()) {
            this.idleFrame = (short)frameIndex;
        }
    }
}
