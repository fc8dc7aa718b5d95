public final class NoteTrack {
	public byte velocity;
	public byte panning;
	public byte basePitch;
	public byte octave;
	public int outputPitch;
	public int outputNote;
	public byte loopMode;
	public byte loopLimit;
	public int noteLength;
	public int sustainTime;
	public int pulseLength;
	public int decayTime;
	public boolean linked;
	public int noteTimer = 0;
	public int pulseTimer = 0;
	public int sustainTimer = 0;
	public byte loopStep = 0;
	public byte loopCount = 0;
	public int decayTimer = 0;
	public byte direction = 1;
	public boolean reversed = false;
	private GameScreen owner;

	public NoteTrack(byte mode, byte limit, int dur, int sustain, int pulse, int decay, boolean linked,
			GameScreen owner) {
		this.linked = linked;
		this.owner = owner;
		this.loopMode = mode;
		this.noteLength = dur;
		this.sustainTime = sustain;
		this.pulseLength = pulse;
		this.loopLimit = limit;
		this.decayTime = decay;
	}

	public final int advance(int elapsed) {
		int pitchMod = 0;
		int noteMod = 0;

		if (noteTimer != 0) {
			noteTimer += elapsed;
			pulseTimer += elapsed;

			if (noteTimer > noteLength) {
				noteTimer = noteLength;
			}

			if (pulseTimer > pulseLength) {
				pulseTimer = 0;
				if (loopMode == 3) {
					if (loopStep == 0 || loopStep == 2) {
						loopStep = 1;
					} else if (loopStep == 1 && reversed) {
						reversed = !reversed;
						loopStep = 0;
					} else {
						reversed = !reversed;
						loopStep = 2;
					}
				} else {
					loopStep++;
					if (loopStep == loopMode) {
						loopStep = 0;
					}
				}
			}

			if (direction == 1) {
				outputPitch = basePitch * 12 + 12 * noteTimer / noteLength;
				outputNote = octave * 12;
			} else if (direction == 2) {
				outputNote = octave * 12 + 12 * noteTimer / noteLength;
				outputPitch = basePitch * 12;
			} else if (direction == 3) {
				outputPitch = basePitch * 12 - 12 * noteTimer / noteLength;
				outputNote = octave * 12;
			} else {
				outputNote = octave * 12 - 12 * noteTimer / noteLength;
				outputPitch = basePitch * 12;
			}

			if (linked && owner.updateCamera()) {
				GameScreen.mapView.drawScrollStrips(owner.camera[2], owner.camera[3], owner.camera[0],
						owner.camera[1]);
			}

			if (noteTimer == noteLength) {
				noteTimer = 0;
				return 1;
			}
			return 2;
		}

		if (sustainTimer != 0) {
			sustainTimer += elapsed;
			if (sustainTimer > sustainTime) {
				sustainTimer = 0;
			}
			return 2;
		}

		if (decayTimer != 0) {
			decayTimer += elapsed;
			if (decayTimer > decayTime) {
				decayTimer = 1;
				loopCount++;
				if (loopCount == loopLimit) {
					decayTimer = 0;
					loopCount = 0;
				}
			}
			return 3;
		}

		return 0;
	}
}
