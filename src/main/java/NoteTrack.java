/**
 * Animates one actor on a grid of 12-pixel cells, using separate timers for moving one cell,
 * turning and a caught animation. A timer at zero means that step is inactive. advance takes
 * elapsed milliseconds and checks the timers in that priority order, updating the pixel position
 * and frame. It returns 1 when a move finishes, 2 while moving or turning, 3 while caught and 0
 * when idle.
 */
public final class NoteTrack {
	public byte col;
	public byte row;
	public byte fromCol;
	public byte fromRow;
	public int x;
	public int y;
	public byte frameCount;
	public byte caughtFrames;
	public int moveTime;
	public int turnTime;
	public int frameTime;
	public int caughtTime;
	public boolean linked;
	public int moveTimer = 0;
	public int frameTimer = 0;
	public int turnTimer = 0;
	public byte frame = 0;
	public byte caughtFrame = 0;
	public int caughtTimer = 0;
	public byte direction = 1;
	public boolean reversed = false;
	private GameScreen owner;

	public NoteTrack(byte frameCount, byte caughtFrames, int moveTime, int turnTime, int frameTime, int caughtTime,
			boolean linked, GameScreen owner) {
		this.linked = linked;
		this.owner = owner;
		this.frameCount = frameCount;
		this.moveTime = moveTime;
		this.turnTime = turnTime;
		this.frameTime = frameTime;
		this.caughtFrames = caughtFrames;
		this.caughtTime = caughtTime;
	}

	public final int advance(int elapsed) {
		if (moveTimer != 0) {
			moveTimer += elapsed;
			frameTimer += elapsed;

			// The timer is clamped so the position lands exactly on the next cell and the
			// completion check below sees equality.
			if (moveTimer > moveTime) {
				moveTimer = moveTime;
			}

			if (frameTimer > frameTime) {
				frameTimer = 0;
				// Three-frame animations ping-pong through 0, 1, 2, 1, 0; the reversed flag
				// records which end comes next. Other counts cycle upward and wrap to 0.
				if (frameCount == 3) {
					if (frame == 0 || frame == 2) {
						frame = 1;
					} else if (frame == 1 && reversed) {
						reversed = !reversed;
						frame = 0;
					} else {
						reversed = !reversed;
						frame = 2;
					}
				} else {
					frame++;
					if (frame == frameCount) {
						frame = 0;
					}
				}
			}

			if (direction == 1) {
				// Interpolates from the start cell. With fromCol 3, moveTime 300 and moveTimer
				// 150, x = 36 + 6 = 42. Direction 1 moves +x, 2 moves +y, 3 moves -x, and any
				// other value moves -y.
				x = fromCol * 12 + 12 * moveTimer / moveTime;
				y = fromRow * 12;
			} else if (direction == 2) {
				y = fromRow * 12 + 12 * moveTimer / moveTime;
				x = fromCol * 12;
			} else if (direction == 3) {
				x = fromCol * 12 - 12 * moveTimer / moveTime;
				y = fromRow * 12;
			} else {
				y = fromRow * 12 - 12 * moveTimer / moveTime;
				x = fromCol * 12;
			}

			// A linked track makes the owner follow it; the map's scroll strips are redrawn only
			// when the camera moved.
			if (linked && owner.updateCamera()) {
				GameScreen.mapView.drawScrollStrips(owner.camera[2], owner.camera[3], owner.camera[0],
						owner.camera[1]);
			}

			if (moveTimer == moveTime) {
				moveTimer = 0;
				return 1;
			}
			return 2;
		}

		if (turnTimer != 0) {
			turnTimer += elapsed;
			if (turnTimer > turnTime) {
				turnTimer = 0;
			}
			return 2;
		}

		if (caughtTimer != 0) {
			caughtTimer += elapsed;
			if (caughtTimer > caughtTime) {
				// The timer restarts at 1 rather than 0, so the caught state stays active until
				// all caughtFrames frames have shown.
				caughtTimer = 1;
				caughtFrame++;
				if (caughtFrame == caughtFrames) {
					caughtTimer = 0;
					caughtFrame = 0;
				}
			}
			return 3;
		}

		return 0;
	}
}
