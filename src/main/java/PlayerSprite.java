/*
 * The player-controlled entity. Each frame `update` reads `TileMap2.input` and runs a state
 * machine over `state`, `mode` and the bits of `status`. It then applies 8.8 fixed-point velocity
 * with friction and tile-corner collision, and scans the 16 creature slots after
 * `GameScreen.entities[0]` for attacks, damage and pickups. `enterLevel` places the player on a
 * map entry point, shifts the position into fixed point and sets up the camera. Mounting goes
 * through `checkSolid`/`syncCompanion`, which copy a creature into `companion`; `swapToPartner`
 * writes it back to the real entity. Health is a short at offset 2 of `GameScreen.saveData`,
 * clamped to `healthCap`.
 */
import javax.microedition.lcdui.Graphics;

final class PlayerSprite extends Entity {

	/**
	 * Countdown used by `updateNormal`: set to 32 by `enterLevel`/`resetFall`, 16 by
	 * `clearTransient`, -5 when input goes idle. While negative, `applyInput` uses the full 512
	 * step.
	 */
	int phase;
	/**
	 * Action index 0..10. It selects the row `38 + mode * 6` of `GameScreen.animTable` and is
	 * added into the `frameTable` index that picks the sprite animation.
	 */
	int mode;
	int healthCap;
	int attackPower;
	int defensePower;
	/**
	 * Counts frames with input held while status bit 512 is clear, and resets to 0 on no input.
	 * Attack damage is scaled by `idleTimer * 4 * mode`.
	 */
	int idleTimer;
	/**
	 * Upward speed in 8.8 units: `tryStep` subtracts it from `altitude` and lowers it by 225 per
	 * frame of gravity.
	 */
	int verticalSpeed;
	/**
	 * Either 0 or 11; added into the `frameTable` index to choose the fast or auto-run variant of
	 * an animation.
	 */
	int animOffset;
	/**
	 * Extra per-frame push added to the velocity in `applyMovement`, decaying by 768 per frame and
	 * cleared once at most 256.
	 */
	int impulseX;
	int impulseY;
	/**
	 * `max(|dx|, |dy|)` after clamping, capped at 1280; `updateAnimState` derives the walk or run
	 * state from it.
	 */
	int speed;
	/**
	 * Per-axis velocity clamp: 1536 on foot, or derived from the mount's `enemyTable` entry while
	 * mounted.
	 */
	int maxSpeed;
	/**
	 * Positive values count down hurt frames in `update` (with flicker). Negative values, left by
	 * a deflect, count back up to 0.
	 */
	int hurtTimer;
	/**
	 * Facing as set by `applyInput`: 0 when moving dy negative, 2 dy positive, 3 dx negative, 1 dx
	 * positive. `heldDirs` uses the bit `1 << direction`.
	 */
	int direction;
	/**
	 * Position inside the exit rectangle as a 0..255 fraction, saved by `checkTriggers`;
	 * `enterLevel` uses it to place the player at the matching spot of the next entry.
	 */
	int exitFracX;
	int exitFracY;
	/**
	 * Grid-step movement in `updateSnap`: `stepping` is true while moving between cell centres,
	 * and `steps` counts the remaining whole steps.
	 */
	boolean stepping;
	int steps;
	int comboCount;
	int maxCombo;
	int killCount;
	/**
	 * Bitmask of recently pressed directions, one bit per direction (`1 << direction`);
	 * `dampSpeed` reads bits 8 and 2 to swing the camera lead.
	 */
	int heldDirs;
	/**
	 * Horizontal camera look-ahead in 8.8 units, kept within ±4096 by `dampSpeed`.
	 */
	int cameraLead;
	int cameraOffsetY;
	int cameraX;
	/**
	 * Shared speed: it moves `cameraLead` each frame in `dampSpeed`, and in auto-scroll levels it
	 * is the per-frame horizontal advance of both camera and player.
	 */
	int scrollSpeed;
	/**
	 * 1 while below the water line computed in `update`, else 0; passed as the last argument of
	 * the splash and dust `addEffect` calls.
	 */
	int inWater;
	/**
	 * Copy of the mounted creature, drawn and moved in place of it while status bit 16384 is set;
	 * `entityId` links back to the real entity.
	 */
	Creature companion;

	/**
	 * `companion` must exist before any update, since most methods dereference it without a null
	 * check.
	 */
	PlayerSprite() {
		exitFracX = 0;
		exitFracY = 0;
		entityId = 0;
		companion = new Creature(-1);
		animIndex = 2;
	}

	/**
	 * Delegates to `GameScreen.calcDamage` with the target's defense.
	 */
	private static int scaleDamage(Creature target, int base, int step, boolean byRider) {
		return GameScreen.calcDamage(base, target.getDefense(), step);
	}

	/**
	 * A null array leaves the current position. Assigning `status = 9` replaces every status bit.
	 */
	public final void loadData(int[] pos) {
		if (pos != null) {
			posX = pos[0];
			posY = pos[1];
		}
		status = 9;
		direction = 1;
	}

	/**
	 * Releases images for both sprites and drops the companion, so methods that touch `companion`
	 * must not run afterwards.
	 */
	public final void dispose() {
		releaseImageSet();
		if (companion != null) {
			companion.releaseImageSet();
			companion = null;
		}
	}

	/**
	 * Lighter teardown: resets both entities but keeps the companion and its images.
	 */
	public final void dispose(boolean full) {
		reset();
		if (companion != null) {
			companion.reset();
		}
	}

	/**
	 * Turns `companion` into a copy of creature `other` and moves the player onto it. The shared
	 * `GameScreen.playerParams` buffer carries x, y, 1, typeId and -1 into `companion.loadData`.
	 * `stateTimer` 90 is the ride time that `updatePartner` counts down. `checkSolid` sets the
	 * mounted bit only after this returns, so the `resetSpeedLimit` here still yields 1536. The
	 * mount's speed limit applies at the next `resetSpeedLimit`, such as on landing in `tryStep`.
	 */
	private void syncCompanion(Creature other) {
		posX = other.posX;
		posY = other.posY;
		GameScreen.playerParams[0] = posX;
		GameScreen.playerParams[1] = posY;
		GameScreen.playerParams[2] = 1;
		GameScreen.playerParams[3] = other.typeId;
		GameScreen.playerParams[4] = -1;
		// A mount whose `maxHealth` reaches `bossBar[3]` clears that slot.
		if (other.maxHealth >= GameScreen.bossBar[3]) {
			GameScreen.bossBar[3] = 0;
		}
		companion.loadData(GameScreen.playerParams);
		companion.animBytes = other.animBytes;
		companion.startAnim(-65536);
		companion.entityId = other.entityId;
		companion.status |= 0x400;
		companion.state = 1;
		companion.altitude = other.altitude;
		companion.updateFrame();
		companion.health = other.health;
		companion.stateTimer = 90;
		resetSpeedLimit();
	}

	/**
	 * Stats come from `npcInfo` base values plus the bonuses stored at `saveData[31]` and `[32]`;
	 * `healthCap` comes from `GameScreen.maxHealth()`.
	 */
	final void loadState() {
		healthCap = GameScreen.maxHealth();
		GameScreen.levelFlags |= 2;
		attackPower = GameScreen.npcInfo[1] + GameScreen.saveData[31];
		defensePower = GameScreen.npcInfo[0] + GameScreen.saveData[32];
	}

	/**
	 * Sets up the player for a new map. It picks the level mode bits, clears transient state and
	 * refills health to `healthCap`. It then finds the entry object, places the player there and
	 * initialises the camera. Positions are shifted into 8.8 fixed point here, so a position set
	 * by `loadData` is in whole pixels until this runs.
	 */
	public final void enterLevel() {
		// Bits 9-10 of `nextLevel` give the side being entered; it is compared with the same bits
		// of the entry object's header.
		int zone = GameScreen.nextLevel >> 9 & 3;
		int pendingSlot = GameScreen.levelAt(29);
		int tile;
		int kind = GameScreen.levelType(tile = GameScreen.levelAt(28));
		int index = tile - GameScreen.levelTable[0];
		// Tile kind 15 sets the auto-run bit 0x40000000 (state 4, forced right). Kind 20 or flag
		// 4096 in the level table sets bit 256. Otherwise the `0xbffffeff` mask clears both bits.
		if (kind == 15) {
			status |= 0x40000000;
		} else if (kind == 20 || (GameScreen.levelTable[index * 7 + 5] & 4096) != 0) {
			status |= 256;
		} else {
			status &= 0xbffffeff;
		}
		// Clears every transient movement, attack and input bit left from the previous map, then
		// marks the entity active with bit 1.
		status &= 0x7ecb830d;
		status |= 1;
		frameCounter = 0;
		offsetX = 0;
		altitude = 0;
		labelX = 0;
		labelY = 0;
		state = 0;
		phase = 32;
		idleTimer = 0;
		offsetX = 0;
		altitude = 0;
		killCount = 0;
		stepping = false;
		steps = 0;
		updateState();
		loadState();
		TileMap2.writeValue(GameScreen.saveData, 2,
				(short) healthCap);
		int fallback = 0;
		int entryOff = 0;
		int count = 0;
		int found = -1;
		// look for the matching entry point, falling back to the default one
		while (count < TileMap2.mapObjectCount) {
			// Each map object is five shorts: a header, then x0, y0, x1, y1. The top three header
			// bits (mask 57344) give its type, and the low 13 bits give its data.
			int entry = TileMap2.mapObjects[entryOff] & 8191;
			int entryType;
			// An exact match is a type-16384 object with bit 4096 whose low nine bits equal
			// `pendingSlot`; it ends the search.
			if ((entryType = TileMap2.mapObjects[entryOff] & 57344) == 16384 && (entry & 4096) != 0) {
				if ((entry & 511) == pendingSlot) {
					found = count;
					fallback = 0;
					break;
				}
			} else if (entryType == 32768 && (entry & 8160) >> 5 == 0) {
				found = count;
				fallback = 1;
			}
			count++;
			entryOff += 5;
		}
		// With no entry found, the position from `loadData` is kept and only shifted into fixed
		// point below.
		if (found != -1) {
			int base = found * 5;
			int zoneTag = TileMap2.mapObjects[base++] >> 9 & 3;
			short x0 = TileMap2.mapObjects[base++];
			short y0 = TileMap2.mapObjects[base++];
			short x1 = TileMap2.mapObjects[base++];
			short y1 = TileMap2.mapObjects[base];
			short baseY;
			int span;
			int ratio;
			// Each branch interpolates inside the rectangle with a fraction out of 256; 128 is the
			// centre. For example x0=100, x1=200 and `exitFracX`=64 give 100 + (100*64 >> 8) =
			// 125.
			if (fallback != 0) {
				posX = (x0 + ((x1 - x0) * 128 >> 8));
				baseY = y0;
				span = y1 - y0;
				ratio = 128;
			} else if (zoneTag != zone) {
				posX = (x0 + ((x1 - x0) * 128 >> 8));
				baseY = y0;
				span = y1 - y0;
				ratio = 128;
			} else if (zone == 0 || zone == 2) {
				posX = (x0 + ((x1 - x0) * exitFracX >> 8));
				baseY = y0;
				span = y1 - y0;
				ratio = 128;
			} else {
				posX = (x0 + ((x1 - x0) * 128 >> 8));
				baseY = y0;
				span = y1 - y0;
				ratio = exitFracY;
			}
			posY = (baseY + (span * ratio >> 8));
			direction = 1;
			animIndex = 1;
			setAnim((byte) (1 << animIndex),
					(byte) GameScreen.frameTable[animIndex]);
			startAnim(
					GameScreen.frameTable[19]);
		}
		// From here on positions are 8.8 fixed point: 256 means one pixel.
		posX <<= 8;
		posY <<= 8;
		dy = 0;
		dx = 0;
		heldDirs = 1 << direction;
		cameraOffsetY = -2048;
		// `levelEffects` bit 4096 selects an auto-scrolling level: the camera starts at 0 and
		// `scrollCamera` drives both camera and player.
		if ((GameScreen.levelEffects & 4096) != 0) {
			cameraLead = 0;
			scrollSpeed = 0;
			status |= 256;
			cameraX = 0;
			scrollCamera(true, true);
		} else {
			cameraLead = 4096;
			scrollSpeed = 0;
			cameraX = posX + cameraLead;
			updateCamera(true);
		}
		resetSpeedLimit();
	}

	/**
	 * Begins an attack swing: bit 16 marks it, `phase` restarts at 32, the hit-landed bit 128 is
	 * cleared, and `state` 15 is the swing state.
	 */
	private void resetFall() {
		status |= 16;
		phase = 32;
		status &= -129;
		state = 15;
	}

	/**
	 * Ends any action and returns to a neutral pose: combo, mode and `animOffset` reset, and bits
	 * 16, 64 and 512 are cleared.
	 */
	public final void updateState() {
		comboCount = 0;
		mode = 0;
		animOffset = 0;
		status &= -593;
		// The first branch is taken when no direction is held, or when neither velocity is exactly
		// 1024. Only a held direction with `dx` or `dy` at exactly 1024 falls through to
		// `clearTransient`.
		if ((TileMap2.input & 2) == 0 && (TileMap2.input & 4) == 0
				&& (TileMap2.input & 8) == 0
				&& (TileMap2.input & 16) == 0
				|| dx != 1024 && dy != 1024) {
			// Bit 2097152 (the mount-landing sequence) keeps the current state; otherwise the
			// player idles, or runs right in auto-run levels.
			if ((status & 2097152) == 0) {
				clearSlide();
				if ((status & 1073741824) != 0) {
					direction = 1;
					state = 4;
				} else {
					state = 0;
				}
			}
			return;
		}
		clearTransient();
	}

	/**
	 * Decides whether an attack chain may end. It returns false after advancing `mode` to the next
	 * step, and true once the chain is finished. The latch bits set by `setInputFlag` record which
	 * button was pressed: 33554432 for button 1 and 67108864, 134217728, 268435456, 536870912 for
	 * inputs 2, 4, 8, 16. Special moves need their matching bit in `saveData[66]`.
	 */
	private boolean canChangeState() {
		boolean result = false;
		if ((mode == 2 && (status & 128) == 0)
				|| (status & 128) != 0
				|| mode == 5
				|| (status & 512) != 0
				|| (status & 16777216) != 0
				|| (status & 131072) != 0
				|| state == 14) {
			// Button 1 latched: bit 262144 requests an animation restart in `update`.
			if ((status & 33554432) != 0) {
				status |= 262144;
				// A bounce (bit 131072) becomes a jump: airborne bit 16777216 set, upward speed
				// 2816 and mode 10.
				if ((status & 131072) != 0) {
					status |= 16777216;
					status &= -131073;
					verticalSpeed = 2816;
					mode = 10;
					return result;
				}
				if ((status & 16777216) != 0) {
					mode = 5;
					return result;
				}
				// Combo chain: a landed hit (bit 128) advances mode 2 to 3 to 4 to 5 as each
				// animation ends, or at mode 2 on its trigger frame. Mode 5 is never advanced, so
				// it stays until cleared elsewhere.
				if (mode < 5 && mode >= 2 && (status & 128) != 0
						&& (Entity.animEnded(this)
								|| (Entity.frameTriggered(this) && mode == 2))) {
					++mode;
					return result;
				}
				if (mode != 5) {
					status &= -262145;
					return true;
				}
				return result;
			}
			// Other latched buttons are only honoured once the current hit animation has ended, or
			// during a deflect (512), a recoil (state 14), or an airborne idle frame.
			if ((Entity.animEnded(this) && (status & 128) != 0)
					|| (status & 512) != 0
					|| state == 14
					|| (((status & 16777216) != 0)
							&& (status & 65536) != 0)) {
				if ((status & 67108864) != 0) {
					if ((status & 131072) != 0) {
						verticalSpeed = 2816;
						status |= 17039360;
						status &= -131073;
						mode = 10;
						return result;
					}
					// Button 2 starts mode 6 once per chain, if bit 4 of `saveData[66]` is set.
					if (mode != 6
							&& (GameScreen.saveData[66] & 4) != 0) {
						mode = 6;
						return result;
					}
				} else if ((status & 134217728) != 0) {
					if ((mode != 9 || (status & 16777216) != 0)
							&& (GameScreen.saveData[66] & 8) != 0) {
						if ((status & 16777216) != 0) {
							status |= 262144;
						}
						mode = 9;
						return result;
					}
				} else if ((status & 268435456) != 0) {
					if (direction != 1 && mode != 7
							&& (GameScreen.saveData[66] & 2) != 0) {
						mode = 7;
						return result;
					}
					if (direction == 1 && mode != 8
							&& (GameScreen.saveData[66] & 1) != 0) {
						mode = 8;
						return result;
					}
				} else if ((status & 536870912) != 0) {
					if (animIndex != 1 && mode != 8
							&& (GameScreen.saveData[66] & 1) != 0) {
						mode = 8;
						return result;
					}
					if (mode != 7 && mode != 8
							&& (GameScreen.saveData[66] & 2) != 0) {
						mode = 7;
						return result;
					}
				}
			}
		}
		return true;
	}

	/**
	 * The timer only grows while bit 512 is clear, but any frame with no input at all resets it.
	 */
	private void updateIdleTimer() {
		if (TileMap2.input != 0 && (status & 512) == 0) {
			++idleTimer;
		}
		if (TileMap2.input == 0) {
			idleTimer = 0;
		}
	}

	/**
	 * Per-frame attack update, entered from `updateNormal` while an action runs. It homes mode 5
	 * onto a creature, starts a swing, latches the button, and after an animation ends asks
	 * `canChangeState` whether to chain or finish. It returns true only when the action is over
	 * and `updateState` has reset the player.
	 */
	private boolean updateMovement() {
		boolean result = false;
		Entity target = null;
		if (mode == 5) {
			// 16384 is the square of 128, so only creatures within 128 pixels are considered.
			int bestSq = 16384;
			// home in on the nearest enemy in range
			for (int slot = 0; slot < 16; slot++) {
				Creature cand;
				if (((cand = (Creature) GameScreen.entities[1 + slot]).status & 8) != 0
						&& (cand.status & 131072) == 0
						&& (cand.flags2 & 536870912) == 0
						&& cand.kind == 1 && cand.state != 24) {
					int dx = Math
							.abs((posX >> 8) - (cand.posX >> 8));
					int dy = Math
							.abs((posY >> 8) - (cand.posY >> 8));
					int distSq;
					// Squared pixel distance avoids a square root; for example dx=30 and dy=40
					// give 2500.
					if ((distSq = dx * dx + dy * dy) < 16384
							&& distSq < bestSq) {
						bestSq = distSq;
						target = cand;
					}
				}
			}
			// Velocity is a quarter of the fixed-point offset, so a target 40 px away gives 40*256
			// >> 2 = 2560 per frame before `applyMovement` clamps it to `maxSpeed`.
			if (target != null) {
				dx = -(posX - target.posX) >> 2;
				dy = -(posY - target.posY) >> 2;
			} else {
				dy = 0;
				dx = 0;
			}
		}
		// No swing and no action in progress (bit 2048): begin a swing.
		if ((status & 16) == 0 && (status & 2048) == 0) {
			resetFall();
		}
		// Bit 65536 (set by `checkIdleInput` on an empty frame) or a free latch field lets a new
		// button be latched; holding button 1 keeps the earlier latch.
		if ((status & 65536) != 0
				|| ((status & 0x3c000000) == 0 && (TileMap2.input & 1) == 0)) {
			setInputFlag();
		}
		updateIdleTimer();
		// While an action runs, it is re-evaluated when its animation ends, on a button-1 trigger
		// frame in mode 2, or during a deflect.
		if ((status & 2048) != 0
				&& (Entity.animEnded(this)
						|| (Entity.frameTriggered(this) && mode == 2
								&& (TileMap2.input & 1) != 0)
						|| (status & 512) != 0)) {
			if ((status & 512) == 0
					|| ((status & 512) != 0 && (status & 1024) == 0)) {
				status &= -8193;
			}
			if (Entity.animEnded(this)
					|| (status & 65536) != 0
					|| (status & 512) != 0) {
				// True from `canChangeState` means the chain may end. It becomes an actual finish
				// only if the animation ended or mode is 0; an airborne player turns it into mode
				// 10, and a held button after a deflect turns it into mode 1.
				if (result = canChangeState()) {
					result = false;
					if ((status & 16777216) != 0) {
						status |= 262144;
						mode = 10;
					} else if (Entity.animEnded(this)
							&& (TileMap2.input & 1) != 0
							&& (status & 512) != 0) {
						mode = 1;
						status |= 262144;
					} else if (Entity.animEnded(this)
							|| mode == 0) {
						result = true;
					}
				} else {
					status |= 262144;
				}
			}
		}
		// The hit-landed mark lasts only until the current animation ends, so the next swing can
		// hit again.
		if (Entity.animEnded(this)) {
			status &= -129;
		}
		// No action yet: a bounce jumps, a deflect becomes mode 1, and button 1 picks a dash
		// attack (mode 4) above speed 512 or a plain attack (mode 2) otherwise.
		if ((status & 2048) == 0) {
			if ((status & 131072) != 0
					&& (TileMap2.input & 1) != 0) {
				result = canChangeState();
			} else if ((status & 512) != 0) {
				mode = 1;
			} else if ((TileMap2.input & 1) != 0
					&& (status & 16777216) == 0) {
				if (speed > 512) {
					mode = 4;
					status &= ~0x2040;
				} else {
					mode = 2;
				}
			}
			if ((status & 16777216) != 0) {
				mode = 10;
				status &= -513;
				verticalSpeed = 2816;
			}
		} else if ((TileMap2.input & 1) != 0
				&& (status & 65536) == 0 && Entity.animEnded(this)
				&& (status & 16777216) == 0) {
			result = false;
			if (idleTimer >= 8 && state != 4
					&& (status & 1073741824) == 0) {
				status |= 0x40200;
				mode = 1;
			}
		}
		// Starting a new action, or a restart requested with bit 262144, clears the knockback,
		// hit-landed and latch bits and marks the action running with bit 2048.
		if ((status & 2048) == 0
				|| (!result && (status & 262144) != 0)) {
			status &= 0xc1ffff3f;
			animOffset = (((status & 1073741824) != 0)
					|| (speed >= 1280)) ? 11 : 0;
			if (mode != 1) {
				status &= -513;
			}
			idleTimer = 0;
			status |= 2048;
		}
		// Effects and lunges are skipped while airborne, except in mode 8.
		if ((status & 16777216) == 0 || mode == 8) {
			updateDirectionFx();
		}
		if (result) {
			status &= -529;
			clearSlide();
			updateState();
			return true;
		}
		return false;
	}

	/**
	 * Tests a box against the 16 creature slots and applies the outcome. Kind 3 is the body pass
	 * from `update`: it only sets status bits for standing, bouncing and altitude overlap. Other
	 * kinds compare hurt and hit boxes and deal damage both ways. When `other` is non-null, hits
	 * are credited to that creature, and kinds 4 and 5 defeat foes outright. Returns true if any
	 * foe was hit.
	 */
	public final boolean resolveCollisions(int x1, int y1, int x2, int y2, Creature other, int kind) {
		boolean result = false;
		// After a hit has landed in this swing (bit 128), the player's own altitude overlap no
		// longer qualifies a foe in the first test, so one swing does not hit twice through that
		// path.
		int solidHit = 1;
		if ((status & 128) != 0 && kind != 3) {
			solidHit = 0;
			if (animOffset == 11 || mode == 5
					|| (status & 16384) != 0) {
				status &= -129;
			}
		}
		for (int slot = 0; slot < 16; slot++) {
			int touched = 0;
			int overlap = 0;
			Creature foe = (Creature) GameScreen.entities[1 + slot];
			// Skips the acting creature itself, foes in states 20 and 11, inactive foes (bit 1
			// clear) and foes flagged 1024.
			if (other != foe
					&& foe.state != 20
					&& foe.state != 11
					&& (foe.status & 1) != 0
					&& (foe.status & 1024) == 0) {
				// The first test needs a live creature of kind 1 or 3 that overlaps in altitude.
				// Altitudes are compared as bands of `height << 8` below each `altitude`.
				if ((foe.status & 8) != 0
						&& (foe.kind == 1 || foe.kind == 3)
						&& (kind == 3
								|| other != null && ((other.flags2 & 0x8000) == 0
										&& other.altitude - (other.height << 8) <= foe.altitude
										&& other.altitude >= foe.altitude - (foe.height << 8)
										|| (other.flags2 & 0x8000) != 0
												&& other.altitude < foe.altitude - (foe.height << 8))
								|| solidHit != 0 && state != 14
										&& (altitude - (height << 8) <= foe.altitude
												&& altitude >= foe.altitude - (foe.height << 8)
												|| (companion.flags2 & 0x2000) != 0
														&& (status & 0x4000) != 0))
						&& x1 != x2
						&& ((foe.collideFlags & 8) != 0
								|| ((foe.collideFlags & 32) != 0
										&& (foe.blockedDirs & 4) != 0))) {
					int off = 0;
					// `bounds` holds four boxes as offsets: 0-3 solid, 4-7 body, 8-11 hit, 12-13
					// label position. Collide flag 32 switches the foe test from the solid box to
					// the hit box.
					if ((foe.collideFlags & 32) != 0) {
						off = 8;
					}
					// A zero-width box never overlaps outside the body pass.
					if (kind != 3
							&& foe.posX + foe.bounds[2 + off] == foe.posX
									+ foe.bounds[off]) {
						overlap = 0;
					} else if (foe.posX + foe.bounds[2 + off] >= x1
							&& foe.posY + foe.bounds[3 + off] >= y1
							&& foe.posX + foe.bounds[off] <= x2
							&& foe.posY + foe.bounds[1 + off] <= y2) {
						overlap = 1;
					}
					// Touching a kind-3 object that is not a pickup hands it to `onContact` and
					// skips damage.
					if (overlap != 0 && kind != 3
							&& foe.kind == 3
							&& (foe.collideFlags & 4) == 0) {
						onContact(foe, other);
						continue;
					}
					// In the body pass an overlap only records flags: 4194304 for altitude
					// overlap, and 131072 for a bounce off a launched foe below or one flagged
					// 256.
					if (kind == 3 && overlap != 0) {
						if (((status & 16384) != 0
								&& altitude - (height << 8) <= foe.altitude
								&& altitude >= foe.altitude - (foe.height << 8)
								&& (companion.flags2 & 32768) != 0)
								|| (altitude - (height << 8) <= foe.altitude
										&& altitude >= foe.altitude - (foe.height << 8))) {
							status |= 4194304;
						}
						if (mode != 8 && mode != 7) {
							status &= -8388609;
						}
						if ((status & 16777216) == 0
								&& (((foe.status & 1048576) != 0
										&& altitude - (height << 8) >= foe.altitude)
										|| ((foe.flags2 & 256) != 0))) {
							status |= 131072;
						}
						continue;
					}
					if (kind == 3) {
						continue;
					}
				}
				// Damage stage: the foe's hit box (`bounds` 8-11) against the player's solid box.
				// While riding (state 10), the companion's box is used instead.
				if (kind != 3) {
					if ((altitude - (height << 8) <= foe.altitude
							&& altitude >= foe.altitude - (foe.height << 8)
							|| (foe.flags2 & 8192) != 0)
							&& other == null
							&& ((foe.flags2 & 0x80000000) == 0
									|| altitude == 0)) {
						int bx0 = posX + bounds[0];
						int by0 = posY + bounds[1];
						int bx1 = posX + bounds[2];
						int by1 = posY + bounds[3];
						if ((foe.kind == 1 || foe.kind == 11
								|| foe.kind == 3 || foe.kind == 14)
								&& (((foe.flags & 1024) == 0
										&& foe.bounds[10] != foe.bounds[8])
										|| ((foe.flags & 1024) != 0
												&& foe.state == 4))) {
							if (state == 10) {
								bx0 = companion.posX
										+ companion.bounds[0];
								by0 = companion.posY
										+ companion.bounds[1];
								bx1 = companion.posX
										+ companion.bounds[2];
								by1 = companion.posY
										+ companion.bounds[3];
							}
							if (foe.posX + foe.bounds[10] >= bx0
									&& foe.posY + foe.bounds[11] >= by0
									&& foe.posX + foe.bounds[8] <= bx1
									&& foe.posY + foe.bounds[9] <= by1
									&& (foe.status & 1048576) == 0) {
								// A pickup is collected unless level flags 2304 block it.
								if ((foe.collideFlags & 4) != 0
										&& (GameScreen.levelFlags & 2304) == 0) {
									collectItem(foe);
								} else if ((status & 32) == 0 && foe.state != 22
										&& (((foe.collideFlags & 2) != 0)
												|| foe.kind == 14)) {
									status |= 1024;
									touched = 1;
									GameScreen.spawnNpc(posX,
											posY + altitude, 4, 1027, 0, 0);
								}
							}
						}
					}
					// `overlap` means the player's swing reached the foe, and `touched` means the
					// foe reached the player.
					if (overlap != 0 || touched != 0) {
						// Hits made through another creature, such as a thrown mount, go in this
						// branch.
						if (other != null) {
							if ((foe.flags2 & 4) == 0
									&& (foe.flags2 & 8) == 0) {
								if ((foe.status & 1048576) == 0) {
									result = true;
									if (kind == 5) {
										if ((foe.flags & 4194304) == 0
												&& foe != companion) {
											foe.defeat();
										} else {
											foe.takeDamage(foe.attackDamage(1), true, 768);
										}
									} else if (kind == 4) {
										foe.defeat();
									} else {
										// Damage is zeroed for foes with flag 4194304, though the
										// hit still counts toward the combo.
										int dmg = scaleDamage(foe, attackPower, idleTimer * 4 * mode, other != null);
										if ((foe.flags & 4194304) != 0) {
											dmg = 0;
										}
										++foe.stepCount;
										++comboCount;
										if (comboCount > maxCombo) {
											maxCombo = comboCount;
										}
										GameScreen.addEffect(comboCount, foe.posX + foe.offsetX >> 8,
												foe.posY + foe.altitude - 8192 >> 8, 0, foe.width >> 1,
												foe.height >> 1, 5);
										if ((foe.flags & 65536) == 0
												&& foe.state != 25) {
											foe.takeDamage(dmg, true, 768);
											foe.stateTimer += 2;
											// Flag 128 on the attacker launches the foe on even
											// frames by setting bit 1048576 and upward speed 2816.
											if ((other.flags2 & 128) != 0
													&& (foe.status & 1048576) == 0
													&& (TileMap2.frameCounter & 1) == 0
													&& (foe.status & 1048576) == 0) {
												foe.status |= 1048576;
												foe.status &= -2097153;
												foe.velZ = 2816;
											}
											// Each hit made by the mount itself adds 18 frames of
											// ride time, up to the 90 set when mounting.
											if (other == companion) {
												companion.stateTimer = companion.stateTimer + 18 <= 90
														? companion.stateTimer + 18 : 90;
											}
											GameScreen.spawnNpc(foe.posX, foe.posY + other.altitude, 4, 1028, 2, 0);
										}
									}
								}
								// A foe whose bit 131072 is set after the hit counts as a kill.
								if ((foe.status & 131072) != 0) {
									++killCount;
								}
							}
						} else {
							// The player's own attack applies when the swing overlaps and either
							// the foe did not also touch, or the foe's timer is at least
							// `hurtTimer`.
							if (foe.kind != 14
									&& foe.kind != 11
									&& ((overlap != 0 && touched != 0
											&& hurtTimer <= foe.stateTimer)
											|| (overlap != 0 && touched == 0))) {
								// A clash, when both touch with equal timers: the foe recoils into
								// state 22. Outside modes 7 and 8 the player also recoils into
								// state 14, with both timers extended by the row value plus 9.
								if (overlap != 0 && touched != 0 && hurtTimer == foe.stateTimer
										&& (foe.flags & 1024) != 0
										&& foe.state != 22
										&& (status & 16384) == 0) {
									int bump = GameScreen.animTable[38
											+ mode * 6] + 9;
									foe.stateTimer += bump;
									foe.state = 22;
									if (mode != 8
											&& mode != 7) {
										hurtTimer += bump;
										state = 14;
									}
								} else {
									result = true;
									if ((status & 128) == 0
											&& (GameScreen.levelFlags & 67108864) == 0
											&& mode != 9) {
										GameScreen.setFreeze(true, 1,
												true);
									}
									// Damage choice, first match wins. It is 0 for foes immune by
									// flags, or for some foes while not mounted. It uses the mount
									// type's `npcInfo` attack while mounted, and the foe's full
									// `maxHealth` in auto-run. Otherwise it is double
									// `attackPower`.
									int dmg = (foe.flags2 & 8) != 0 && (status & 16384) == 0
											|| (foe.flags2 & 4) != 0
											|| (foe.flags & 4194304) != 0
											|| (foe.flags2 & 16384) != 0 && (status & 16384) != 0 ? 0
											: (status & 16384) != 0
													? scaleDamage(foe, GameScreen.npcInfo[companion.typeId * 4 + 1],
															idleTimer * 4 * mode, other != null)
													: (status & 1073741824) != 0 ? foe.maxHealth
															: scaleDamage(foe, attackPower * 2, idleTimer * 4 * mode,
																	other != null);
									++comboCount;
									if (comboCount > maxCombo) {
										maxCombo = comboCount;
									}
									GameScreen.addEffect(comboCount, foe.posX + foe.offsetX >> 8,
											foe.posY + foe.altitude - 8192 >> 8, 0, foe.width >> 1,
											foe.height >> 1, 5);
									if ((status & 1073741824) != 0
											&& (status & 4096) == 0) {
										// Any damage of 1 or more adds 143*257 and so jumps
										// straight to the 1792 cap; zero damage adds only 143.
										scrollSpeed += 143 * ((dmg << 8) + 1);
										if (scrollSpeed > 1792) {
											scrollSpeed = 1792;
										}
									}
									++foe.stepCount;
									// A foe already in state 14 picks a new action; otherwise its
									// stun grows by the mode's row value, with a minimum of 20
									// frames.
									if (foe.state == 14) {
										foe.chooseAction();
									} else {
										foe.stateTimer += GameScreen.animTable[38
												+ mode * 6];
										if (foe.stateTimer < 20) {
											foe.stateTimer = 20;
										}
									}
									// Screen shake flags and strength come from the same row:
									// entries 4 and 5 as booleans, entry 2 as the amount.
									GameScreen.shake(
											GameScreen.animTable[38
													+ 6 * mode + 4] != 0,
											GameScreen.animTable[38
													+ 6 * mode + 5] != 0,
											GameScreen.animTable[38
													+ 6 * mode + 2]);
									// Mode 6 launches the foe upward. Its speed grows with
									// `saveData[31]`: 0 gives 1536, and 1 gives 720896/1280 + 1536
									// = 2099, capped at 2816.
									if ((foe.flags2 & 512) == 0
											&& mode == 6
											&& (foe.status & 1048576) == 0) {
										foe.status |= 1048576;
										foe.status &= -2097153;
										foe.velZ = (2816 * GameScreen.saveData[31] << 8) / 1280 + 1536;
										if (foe.velZ > 2816) {
											foe.velZ = 2816;
										}
									} else if ((foe.flags2 & 512) == 0
											&& (mode == 9 || ((companion.flags2 & 32768) != 0
													&& (status & 16384) != 0))
											&& (foe.status & 2097152) == 0) {
										// Mode 9, or a mount with flags2 32768, slams the foe down
										// instead by setting bit 2097152 in place of the launch
										// bit.
										foe.altitude -= 2816;
										foe.velZ -= 2816;
										foe.status &= -1048577;
										foe.status |= 2097152;
									}
									// An airborne attacker adopts the foe's vertical speed so they
									// travel together.
									if ((status & 16777216) != 0) {
										verticalSpeed = foe.velZ;
									}
									// A mount with flag 2048 defeats any foe it hits; otherwise
									// knockback applies in modes 3, 4, 5 and 7.
									if ((companion.flags & 2048) != 0
											&& (status & 16384) != 0) {
										foe.defeat();
									} else {
										foe.takeDamage(dmg, mode == 3
												|| mode == 4
												|| mode == 5
												|| mode == 7,
												GameScreen.animTable[38
														+ mode * 6 + 4] << 8);
									}
									if ((status & 16384) != 0
											&& (foe.status & 131072) != 0) {
										++killCount;
									}
									// Every landed player hit also refills 18 frames of ride time,
									// capped at 90.
									companion.stateTimer = companion.stateTimer + 18 <= 90
											? companion.stateTimer + 18 : 90;
									// Marks the hit as landed and stops the player, which acts as
									// a brief hit-stop.
									status |= 128;
									dy = 0;
									dx = 0;
								}
								if (overlap != 0) {
									GameScreen.spawnNpc(foe.posX, posY + altitude, 4, 1028, 0, foe.transform);
								}
							} else if (touched != 0) {
								// Contact damage from kind 11 is 1 and from kind 14 is 2; other
								// foes compute it from `defensePower`.
								int dmg = foe.kind != 14 && foe.kind != 11 ? foe.attackDamage(defensePower)
										: foe.kind != 14 ? 1 : 2;
								// The foe's touch applies when the player is busy (state not 0 and
								// no deflect bit). It also applies for the same `transform`, in
								// auto-run, while mounted, for foes flagged 0x80000000, or for
								// kind 14. Any other case falls to the deflect branch.
								if (state != 0 && (status & 512) == 0
										|| transform == foe.transform
										|| (status & 1073741824) != 0
										|| (status & 16384) != 0
										|| (foe.flags & 0x80000000) != 0
										|| foe.kind == 14) {
									if ((status & 512) != 0) {
										status &= -513;
									}
									hurtTimer = 6;
									if ((status & 16384) != 0) {
										// The mount absorbs the hit: 4 damage from kind 11 or
										// `attackDamage(1)` from others, then the player is thrown
										// off. Kind 14 does nothing to a mounted player.
										int riderDmg = dmg << 2;
										if (foe.kind != 14 && foe.kind != 11) {
											riderDmg = foe.attackDamage(1);
										}
										if (foe.kind != 14) {
											companion.takeDamage(riderDmg, true, 768);
											swapToPartner(true);
										}
									} else {
										// Knockback pushes 2 px per frame against the facing.
										applyDamage(dmg, true, (direction == 1) ? -512 : 512, 0);
										if ((status & 0x40000100) != 0) {
											scrollSpeed = 0;
										}
									}
								} else {
									// a well-timed guard deflects the contact
									GameScreen.levelFlags |= 67108864;
									GameScreen.flashColor = 16777215;
									resetFall();
									status |= 512;
									hurtTimer -= 6;
									foe.stateTimer += 6;
									foe.state = 22;
									GameScreen.spawnNpc(posX, posY, 4, 1028, 5, foe.transform);
								}
								// Kind 11 runs its effects whether it hit or was deflected.
								if (foe.kind == 11) {
									foe.triggerEffects(true, false);
								}
							}
							GameScreen.levelFlags |= 2;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Changes health by `amount`, with a negative amount healing: health 10 minus 3 gives 7, and
	 * health 10 minus -5 with cap 12 gives 12. Death is checked even when amount is 0, so a call
	 * with 0 also kills a player already at 0. Returns true only if `die` ran.
	 */
	private boolean applyDamage(int amount, boolean knockback, int pushX, int pushY) {
		if (amount != 0) {
			if (amount > 0) {
				status |= 32;
			}
			updateState();
			int health;
			// Health is a short at offset 2 of `saveData` and is clamped to 0..`healthCap`.
			if ((health = (TileMap2.readShort(GameScreen.saveData, 2)
					- amount)) < 0) {
				health = 0;
			} else if (health > healthCap) {
				health = healthCap;
			}
			TileMap2.writeValue(GameScreen.saveData, 2,
					(short) health);
			GameScreen.levelFlags |= 2;
		}
		if (TileMap2.readShort(GameScreen.saveData, 2) <= 0) {
			die();
			return true;
		}
		// Knockback outside a swing sets velocity from `animIndex`; during a swing (bit 16) it
		// becomes an impulse that decays in `applyMovement`.
		if (knockback) {
			status |= 64;
			if ((status & 16) == 0) {
				if (animIndex == 0) {
					dy = -512;
				} else if (animIndex == 2) {
					dy = 512;
				} else if (animIndex == 3) {
					dx = -512;
				} else if (animIndex == 1) {
					dx = 512;
				}
			} else {
				impulseX = pushX;
				impulseY = pushY;
			}
		}
		return false;
	}

	/**
	 * Handles touching a non-pickup object. Flags 256 and 512 change the scroll speed, and 512
	 * also adds 12 hurt frames without damage. Flag 33554432 marks a breakable that only the right
	 * mount or partner type, taken from `pickupTable`, can trigger. Flag 16384 marks an object
	 * opened by pushing toward it while holding a counted item.
	 */
	private void onContact(Creature other, Creature partner) {
		// `side` 0 means the object is above the player; it must be pushed with input 2, and from
		// below with input 4.
		int side = 2;
		if (other.posY < posY) {
			side = 0;
		}
		if ((other.flags & 256) != 0
				&& (status & 4096) == 0) {
			scrollSpeed = 1792;
		}
		if ((other.flags & 512) != 0
				&& (status & 4096) == 0) {
			scrollSpeed = 512;
			hurtTimer = 12;
			applyDamage(0, false,
					(direction == 1) ? -512
							: 512,
					0);
		}
		if ((other.flags & 33554432) != 0) {
			// A breakable with flags2 65536 needs the partner's type to equal entry 3 of its
			// `pickupTable` row, or a partner with flags2 4194304.
			if (partner != null) {
				if ((other.flags2 & 65536) == 0
						|| ((other.flags2 & 65536) != 0
								&& (GameScreen.pickupTable[other.typeId * 5
										+ 3] == partner.typeId
										|| (partner.flags2 & 4194304) != 0))) {
					other.triggerEffects(true, true);
					++killCount;
				}
			} else if ((other.flags2 & 65536) == 0
					|| ((other.flags2 & 65536) != 0
							&& (GameScreen.pickupTable[other.typeId * 5
									+ 3] == companion.typeId
									|| (companion.flags2 & 4194304) != 0)
							&& (status & 16384) != 0)) {
				other.triggerEffects(true, true);
				if ((status & 16384) != 0) {
					++killCount;
				}
			}
		}
		if ((side == 0 && (TileMap2.input & 2) != 0)
				|| (side == 2 && (TileMap2.input & 4) != 0)) {
			if ((other.flags & 16384) != 0) {
				// Uses one of the items counted at `saveData[130]` and records the object as
				// opened in the bit field at offset 132, so it stays open.
				if (GameScreen.saveData[130] > 0) {
					--GameScreen.saveData[130];
					other.triggerEffects(true, false);
					TileMap2.setBit(GameScreen.saveData,
							other.variant, 0, 1, 132);
				} else if (steps == 0) {
					stepping = false;
				}
			}
		}
	}

	/**
	 * Applies a pickup's effects to the save data, then marks the item defeated and starts its
	 * collect animation. The return value is always 0.
	 */
	private static int collectItem(Creature item) {
		if ((item.flags & 67108864) != 0) {
			int count = TileMap2.readInt(GameScreen.saveData, 22);
			TileMap2.writeValue(GameScreen.saveData, 22, count + 1);
			// In kind-15 levels each such pickup also adds one to the time limit.
			if (GameScreen.levelType(GameScreen.levelAt(28)) == 15) {
				++GameScreen.timeLimit;
			}
		} else if (item.variant != -1) {
			TileMap2.setBit(GameScreen.saveData,
					item.variant, 0, 1, 132);
		}
		// Type 5 items raise the count that `onContact` spends to open objects.
		if (item.typeId == 5) {
			++GameScreen.saveData[130];
		}
		if ((item.flags & 1073741824) != 0
				&& (GameScreen.levelFlags & 1024) == 0) {
			++GameScreen.saveData[131];
		}
		GameScreen.markDefeated(item);
		item.startCollect();
		return 0;
	}

	/**
	 * Reads the tile under the player. Codes 3 and 4 set bit 4096, which `tryStep` treats as no
	 * ground. Codes up to 2 at ground level may trigger a jump whose required direction comes from
	 * the tile's transform.
	 */
	private void updateStance(int x, int y) {
		int slope;
		if ((slope = TileMap2.tileAt(TileMap2.activeMap, x, y, false)) <= 4
				&& slope >= 3) {
			status |= 4096;
			return;
		}
		status &= -4097;
		int kindVal = TileMap2.tileTransform(
				TileMap2.activeMap, x, y);
		// Skipped while riding a mount with flag 2.
		if (slope <= 2 && altitude == 0
				&& (state != 10 || (companion.flags & 2) == 0)) {
			tryJump((kindVal == 0 || kindVal == 1));
		}
	}

	/**
	 * Tests the box against map triggers and exits. Events are queued into
	 * `GameScreen.pendingEvent` unless already recorded in the save. Exits either go through
	 * `GameScreen.onExit` or record `exitFracX/Y` for the next `enterLevel`. Returns false when
	 * nothing is hit or `actionCode` is -1 or 2, and true for any other code.
	 */
	public final boolean checkTriggers(int x1, int y1, int x2, int y2) {
		GameScreen.showHint = false;
		GameScreen.showLevelName = false;
		boolean result = false;
		boolean ok;
		if (TileMap2.hitTest(x1, y1, x2, y2) != 0) {
			if (TileMap2.hitIndex != -1
					&& (GameScreen.levelFlags & 128) == 0) {
				// Events with bit 4096 start on contact; others need button 1, and until pressed
				// only set the HUD prompt bit 256.
				if (((TileMap2.hitIndex & 65535) & 4096) != 0
						|| (TileMap2.input & 1) != 0) {
					GameScreen.eventDelay = 0;
					// Event ids are offset by 128 in `pendingEvent`; the save bit for an id is
					// tested at `eventBitsOffset` without that offset.
					GameScreen.pendingEvent = ((TileMap2.hitIndex & 65535) & 4095) + 128;
					if (TileMap2.testBit(GameScreen.saveData,
							GameScreen.pendingEvent - 128, 0, 1,
							GameScreen.eventBitsOffset)) {
						GameScreen.pendingEvent = -1;
						result = false;
					}
				} else {
					GameScreen.hudFlags |= 256;
				}
			}
			short code;
			if ((code = (short) (TileMap2.hitData & 65535)) != -1) {
				// When `onExit` accepts the code, the hint or level-name flags are chosen. The
				// level name shows instead of the hint when the value at save offset 5 is below
				// the level's requirement, unless `cheatExtra` is set.
				if (GameScreen.onExit(code)) {
					if ((GameScreen.levelFlags & 8) == 0) {
						if (GameScreen.state == 23
								&& !stepping) {
							GameScreen.showHint = true;
						}
						if (GameScreen.levelIndex >= 0) {
							if (GameScreen.levelTable[GameScreen.levelIndex * 7
									+ 1] == 16
									&& GameScreen.saveData[GameScreen.levelIndex - 10
											+ 75] != 0
									&& (GameScreen.saveData[74] & 1) == 0) {
								GameScreen.showHint = false;
							}
							if (!GameScreen.cheatExtra
									&& TileMap2.readShort(GameScreen.saveData,
											5) < GameScreen.levelTable[GameScreen.levelIndex
													* 7 + 2]) {
								GameScreen.showHint = false;
								GameScreen.showLevelName = true;
							}
						}
					}
					if (GameScreen.state == 23) {
						stepping = false;
						dx = 0;
						dy = 0;
					}
					result = false;
				} else {
					// A mounted player is dismounted before leaving.
					if ((status & 16384) != 0) {
						swapToPartner(false);
					}
					// The high half of `hitData` indexes the exit object; skipping its header
					// reads the four rectangle shorts.
					int entry = (short) (TileMap2.hitData
							>> 16 & 65535)
							* 5;
					++entry;
					short left = TileMap2.mapObjects[entry++];
					short top = TileMap2.mapObjects[entry++];
					short right = TileMap2.mapObjects[entry++];
					short bottom = TileMap2.mapObjects[entry];
					// Fraction of the way across the exit out of 256: pixel x 150 in a rectangle
					// from 100 to 200 gives (50 << 8)/100 = 128. Both values are then clamped to
					// 0..255.
					this.exitFracX = (((posX >> 8) - left << 8) / (right - left));
					this.exitFracY = (((posY >> 8) - top << 8) / (bottom - top));
					if (this.exitFracY > 255) {
						this.exitFracY = 255;
					}
					if (this.exitFracY < 0) {
						this.exitFracY = 0;
					}
					if (this.exitFracX > 255) {
						this.exitFracX = 255;
					}
					if (this.exitFracX < 0) {
						this.exitFracX = 0;
					}
				}
			}
			if (TileMap2.actionCode == -1) {
				return result;
			}
			// Action 10 stops grid stepping. Action 2 sets level flags 81920 once, until a frame
			// without any hit clears bit 16384 again.
			switch (TileMap2.actionCode) {
			case 10:
				this.stepping = false;
				this.dx = 0;
				this.dy = 0;
				ok = true;
				break;
			case 2:
				if ((GameScreen.levelFlags & 16384) == 0) {
					GameScreen.levelFlags |= 81920;
				}
				ok = false;
				break;
			default:
				ok = true;
				break;
			}
		} else {
			// Not on any trigger while moving means a grid step is under way.
			if (this.dx != 0 || this.dy != 0) {
				this.stepping = true;
			}
			GameScreen.levelFlags &= -16385;
			ok = false;
		}
		return ok;
	}

	/**
	 * Starts a jump off a ledge tile when moving in the direction the tile requires. A
	 * right-facing tile needs `dx` > 0 or an auto-scroll bit, and a left-facing tile needs `dx` <
	 * 0. A mounted player gets speed 3072 without setting the airborne bit.
	 */
	private void tryJump(boolean rightEdge) {
		if ((status & 16777216) == 0
				&& (status & 2097152) == 0
				&& (!rightEdge || dx > 0 || (status & 0x40000100) != 0)
				&& (rightEdge || dx < 0)
				&& (dx != 0 || (status & 0x40000000 | 0x100) != 0)) {
			// Clears the ledge bit 4096 and the fast bit 8192 before the jump.
			status &= -12289;
			if ((status & 16384) == 0) {
				status |= 16777216;
				// Outside the swing state and not hurt, the attack update runs at once, so a jump
				// can start a new action on the same frame.
				if (state != 15
						&& (status & 32) == 0) {
					verticalSpeed = 2816;
					updateMovement();
					return;
				}
				verticalSpeed = 2816;
			} else {
				verticalSpeed = 3072;
			}
		}
	}

	/**
	 * Bit 65536 marks a frame with none of the five buttons; `updateMovement` reads it to allow
	 * latching a new button.
	 */
	private boolean checkIdleInput() {
		if ((TileMap2.input & 31) == 0) {
			status |= 65536;
			return true;
		}
		status &= -65537;
		return false;
	}

	/**
	 * Clears the five button-latch bits 25-29.
	 */
	private void clearFlags() {
		status &= 0xc1ffffff;
	}

	/**
	 * Latches the highest-priority button in the order 1, 2, 4, 8, 16. Each mask clears the other
	 * four latch bits and keeps the one just set, so at most one latch stays set afterwards.
	 */
	private void setInputFlag() {
		int mask;
		if ((TileMap2.input & 1) != 0) {
			status |= 33554432;
			mask = -1006632961;
		} else if ((TileMap2.input & 2) != 0) {
			status |= 67108864;
			mask = -973078529;
		} else if ((TileMap2.input & 4) != 0) {
			status |= 134217728;
			mask = -905969665;
		} else if ((TileMap2.input & 8) != 0) {
			status |= 268435456;
			mask = -771751937;
		} else {
			if ((TileMap2.input & 16) == 0) {
				return;
			}
			status |= 536870912;
			mask = -503316481;
		}
		status &= mask;
	}

	/**
	 * Outside grid mode (`GameScreen.state` 23) and with neither auto-run bit set, restarts
	 * `phase` at 16 and drops the button latches.
	 */
	private void clearTransient() {
		if (GameScreen.state != 23
				&& (status & (1073741824 | 256)) == 0) {
			phase = 16;
			clearFlags();
		}
	}

	/**
	 * Adds the held directions to the velocity and updates facing and `heldDirs`. Vertical input
	 * is handled first, and a horizontal press overrides its facing. Returns the new direction, or
	 * -1 if no direction is held. With `setDirection` false, a vertical press returns the old
	 * facing unchanged.
	 */
	private int applyInput(boolean setDirection) {
		int result = -1;
		// A slow axis gets a 512 kick, and one already at 512 or more accelerates by 125. Traced
		// with ground friction 95 from `applyMovement`: `dx` goes 0, +512 = 512 (417 after
		// friction), +512 = 929 (834), +125 = 959 (864), then grows by 30 a frame up to
		// `maxSpeed`.
		int stepX = ((this.dx < 512) && this.dx > -512) ? 512
				: 125;
		int stepY = ((this.dy < 512) && this.dy > -512) ? 512
				: 125;
		if ((TileMap2.input & 2) != 0) {
			heldDirs &= 4;
			// Only when no horizontal input is held does a vertical press become the remembered
			// direction. A change of direction restarts the camera swing speed at 2048 outside the
			// auto-scroll modes.
			if ((TileMap2.input & 24) == 0) {
				if ((status & (1073741824 | 256)) == 0
						&& (heldDirs & 1) == 0) {
					this.scrollSpeed = 2048;
				}
				heldDirs &= -11;
				heldDirs |= 1;
			}
			if (!setDirection) {
				result = this.direction;
			} else {
				result = (this.direction = 0);
			}
			// Pressing against the opposite latched button, here input 4, cancels that latch
			// before moving.
			if ((status & 134217728) != 0) {
				clearSlide();
				dy -= stepY;
			} else if (phase < 0 && state != 10) {
				// During the idle countdown (negative `phase`), outside riding, the step is a flat
				// 512.
				dy -= 512;
			} else {
				dy -= stepY;
			}
		} else if ((TileMap2.input & 4) != 0) {
			heldDirs &= 1;
			if ((TileMap2.input & 24) == 0) {
				if ((status & (1073741824 | 256)) == 0
						&& (heldDirs & 4) == 0) {
					this.scrollSpeed = 2048;
				}
				heldDirs &= -11;
				heldDirs |= 4;
			}
			if (!setDirection) {
				result = this.direction;
			} else {
				result = (this.direction = 2);
			}
			if ((status & 67108864) != 0) {
				clearSlide();
				dy += stepY;
			} else if (phase < 0 && state != 10) {
				dy += 512;
			} else {
				dy += stepY;
			}
		}
		// Horizontal input always sets the facing, even when `setDirection` is false.
		if ((TileMap2.input & 8) != 0) {
			if ((status & (1073741824 | 256)) == 0
					&& (heldDirs & 8) == 0) {
				this.scrollSpeed = 2048;
			}
			heldDirs |= 8;
			heldDirs &= -3;
			result = (this.direction = 3);
			if ((status & 536870912) != 0) {
				clearSlide();
				dx -= stepX;
			} else if (phase < 0 && state != 10) {
				dx -= 512;
			} else {
				dx -= stepX;
			}
		} else if ((TileMap2.input & 16) != 0) {
			if ((status & (1073741824 | 256)) == 0
					&& (heldDirs & 2) == 0) {
				this.scrollSpeed = 2048;
			}
			heldDirs |= 2;
			heldDirs &= -9;
			result = (this.direction = 1);
			if ((status & 268435456) != 0) {
				clearSlide();
				dx += stepX;
			} else if (phase < 0 && state != 10) {
				dx += 512;
			} else {
				dx += stepX;
			}
		}
		return result;
	}

	/**
	 * Clears the button latches and the fast-movement bit 8192.
	 */
	private void clearSlide() {
		clearFlags();
		status &= -8193;
	}

	/**
	 * Per-frame player step. It resolves forced states (dead, mount landing, hurt), runs the body
	 * collision pass and hurt timers, then dispatches on `state`. After that it sets the
	 * animation, runs the hit pass and triggers, moves, lands, keeps the companion in step and
	 * checks the water line. The return value is always 0.
	 */
	public final int update() {
		int checkHits = 1;
		int doMove = 1;
		// Status bit 2 suspends the player entirely.
		if ((status & 2) != 0) {
			return 0;
		}
		// The death bit forces state 6 every frame. Bit 2097152, set when mounting, enters state
		// 11 once, with upward speed derived from the mount's seat height.
		if ((status & 1048576) != 0) {
			updateState();
			state = 6;
		} else if ((status & 2097152) != 0) {
			if (state != 11) {
				updateState();
				status &= ~0x8c0;
				// Precedence gives `((-(b >> 8) + 12) << 8) >> 2`; for `companion.bounds[13]` =
				// 2048 this is (−8+12)·256/4 = 256.
				verticalSpeed = -(companion.bounds[13]
						>> 8) + 12 << 8 >> 2;
				dy = 0;
				dx = 0;
			}
			state = 11;
		} else if ((status & 32) != 0) {
			// The hurt bit 32 holds the player in state 5 until landing clears it.
			state = 5;
		}
		if (state != 6) {
			int ax0;
			int ay0;
			int ax1;
			int ay1;
			Entity body;
			if (state != 10) {
				ax0 = posX + bounds[4];
				ay0 = posY + bounds[5];
				ax1 = posX + bounds[6];
				ay1 = posY;
				body = this;
			} else {
				ax0 = companion.posX
						+ companion.bounds[4];
				ay0 = companion.posY
						+ companion.bounds[5];
				ax1 = companion.posX
						+ companion.bounds[6];
				ay1 = companion.posY;
				body = companion;
			}
			// The body box runs from `bounds` 4 and 5 to 6, with its bottom at posY + `bounds[7]`;
			// riding uses the mount's box.
			int ay2 = ay1 + body.bounds[7];
			// Bit 8388608 is set while the body lies inside the map width from `sysMapInfo` entry
			// 4.
			if (ax0 > 0 && ax1 <= TileMap2.sysMapInfo[22
					* TileMap2.activeMap + 4] << 8) {
				status |= 8388608;
			} else {
				status &= -65;
			}
			// Clears the bounce and altitude-overlap bits so the body pass below recomputes them
			// for this frame.
			status &= ~0x420000;
			resolveCollisions(ax0, ay0, ax1, ay2, null,
					3);
			// While hurt, the sprite flickers through bit 4 and, in states 14 and 5, shakes.
			// Otherwise animations of both sprites advance and the shake offset resets.
			if (hurtTimer > 0 && state != 6) {
				if (hurtTimer > 0 || state == 5) {
					setLinkFlag(state == 14);
					--hurtTimer;
					if (state == 14 || state == 5) {
						toggleShake();
					}
				}
			} else {
				syncPartners();
				if (hurtTimer == 0) {
					offsetX = 0;
				}
			}
			if (hurtTimer < 0) {
				++hurtTimer;
			}
		} else if ((GameScreen.levelFlags
				& 2048) != 0) {
			GameScreen.levelFlags &= -2049;
		}
		// The labelled blocks act as exits from the switch: `stateDone` skips further state logic,
		// `toNormal` runs free movement, and leaving `toRiding` runs `updatePartner`.
		stateDone: {
			toNormal: {
				toRiding: {
					switch (state) {
					// Hurt: airborne and facing-locked until `tryStep` lands; once `hurtTimer` has
					// expired it clears bits 32 and 1024 and picks a pose.
					case 5:
						setFacing();
						updateDirectionFx();
						status &= -129;
						status |= 16777216;
						if (tryStep(0) && hurtTimer <= 0
								&& (status & 1048576) == 0) {
							status &= -1057;
							updateAnimState();
						}
						checkHits = 0;
						break stateDone;
					// Dying: the sprite rises 2 px per frame and wobbles sideways by `cosLookup`
					// scaled to ±12 px. When the 36 frames set by `die` run out,
					// `GameScreen.state` becomes 5.
					case 6:
						status &= -145;
						altitude -= 512;
						offsetX = GameCore.cosLookup(
								TileMap2.frameCounter * 8) * 3072 >> 16;
						--frameCounter;
						if (frameCounter <= 0) {
							GameScreen.state = 5;
						}
						checkHits = 0;
						break stateDone;
					// Short pause: after `frameCounter` runs out it reloads 6 and returns to state
					// 0.
					case 7:
						--frameCounter;
						if (frameCounter <= 0) {
							frameCounter = 6;
							state = 0;
						}
						break stateDone;
					case 10:
						break toRiding;
					// Mount landing: the player falls with the game frozen until `tryStep` lands
					// at the mount's seat height, then moves to state 12.
					case 11:
						checkHits = 0;
						doMove = 0;
						GameScreen.flashColor = 0;
						GameScreen.levelFlags |= 67108864;
						if (tryStep(companion.altitude + companion.bounds[13])) {
							state = 12;
							break;
						}
						GameScreen.setFreeze(true,
								1, false);
						break stateDone;
					case 12:
						break;
					// Recoil: a latched special mode that cannot chain becomes a fresh swing;
					// otherwise the player recovers once landed with `hurtTimer` at 0.
					case 14:
						setInputFlag();
						if (!canChangeState() && mode >= 6) {
							resetFall();
							hurtTimer = 0;
							status &= -2049;
							break toNormal;
						}
						if (tryStep(0) && hurtTimer == 0) {
							updateState();
						}
						break stateDone;
					default:
						break toNormal;
					}
					// landed back after being thrown: try to remount
					labelY = (companion.bounds[13] >> 8);
					checkHits = 0;
					labelY += companion.altitude >> 8;
					GameScreen.flashColor = 0;
					GameScreen.levelFlags |= 67108864;
					// The game stays frozen until the landing animation ends. The first pass only
					// clears bit 2097152, so the next frame enters state 12 and then riding state
					// 10.
					if (!Entity.animEnded(this) || (status & 2097152) != 0) {
						doMove = 0;
						status &= -2097153;
						GameScreen.setFreeze(true,
								1, false);
						break stateDone;
					}
					state = 10;
				}
				updatePartner();
				break stateDone;
			}
			// Free movement faces the sprite along `direction`; grid states 23 and 3 use cell
			// snapping instead.
			animIndex = direction;
			if (GameScreen.state != 23
					&& GameScreen.state != 3) {
				updateNormal();
			} else {
				updateSnap();
			}
		}
		// The sprite index is `19 + state + mode + animOffset`, so state 2, mode 0 and offset 0
		// read `frameTable[21]`. A value of -1 keeps the current animation.
		short sprite = GameScreen.frameTable[10 + state + mode + animOffset
				+ 9];
		setAnim((byte) (1 << direction),
				(byte) GameScreen.frameTable[direction]);
		// The animation restarts on a change of sprite or when bit 262144 requested it; the
		// request is then cleared.
		if (sprite != -1
				&& (Entity.getAnim(this) != sprite || (status & (1 << 18)) != 0)) {
			startAnim(sprite);
		}
		status &= -262145;
		// Hit pass with the hit box (`bounds` 8-11), then triggers; states 5, 6, 11 and the mount
		// landing skip both.
		if (checkHits != 0) {
			int hx0;
			int hy0;
			int hx1;
			int hy1;
			Entity body;
			if (state == 10) {
				hx0 = posX + companion.bounds[8];
				hy0 = posY + companion.bounds[9];
				hx1 = posX + companion.bounds[10];
				hy1 = posY;
				body = companion;
			} else {
				hx0 = posX + bounds[8];
				hy0 = posY + bounds[9];
				hx1 = posX + bounds[10];
				hy1 = posY;
				body = this;
			}
			resolveCollisions(hx0, hy0, hx1, hy1
					+ body.bounds[11], null, 0);
			if (state != 13) {
				checkTriggers(posX, posY, posX, posY);
			}
		}
		// Dying and grid state 13 skip this movement; grid movement is applied inside
		// `updateSnap`.
		if (doMove != 0 && state != 13
				&& state != 6) {
			applyMovement(this.dx, this.dy, this.direction);
		}
		// Airborne or on a ledge tile, outside the riding and landing states: landing clears the
		// airborne bit.
		if (state != 11 && state != 12
				&& state != 10 && state != 6
				&& ((status & 16777216) != 0 && (status & 32) == 0
						|| (status & 4096) != 0)
				&& tryStep(0)) {
			status &= -16777217;
		}
		// The companion always tracks the player's position, mounted or not.
		companion.posX = posX;
		companion.posY = posY;
		if ((GameScreen.levelEffects & 512) != 0) {
			// Water is reached when the player's row reaches `baseY + gapY + waveOffset`. It sets
			// the sign bit of `status`, which `scrollCamera` checks, and spawns a splash every
			// fourth tick.
			if (TileMap2.depthAt(TileMap2.activeMap, posY >> 8) >= TileMap2.baseY + TileMap2.gapY
					+ GameScreen.waveOffset
					&& (status & 16777216) == 0) {
				status |= 0x80000000;
				inWater = 1;
				if ((GameScreen.tick & 3) == 0) {
					GameScreen.addEffect(0, posX >> 8,
							posY >> 8, 0, 0, 0, 2);
				}
				return 0;
			}
			status &= 2147483647;
		}
		inWater = 0;
		return 0;
	}

	/**
	 * Riding step, reached only in state 10. Pressing button 1 dismounts. A mount with flags2 512
	 * carries the player rightwards and dismounts when input or a wall stops it. Other mounts run
	 * on a ride timer and throw the player off when it expires or a throw animation ends.
	 */
	private void updatePartner() {
		if ((TileMap2.input & 1) == 0) {
			if ((companion.flags2 & 512) == 0) {
				// Mounts with flags2 32768 handle their own jumping, and the player copies their
				// altitude further down. Otherwise the player's gravity runs here and the mount
				// copies it.
				if ((companion.flags2 & 32768) == 0) {
					tryStep(0);
					if ((status & 1048576) != 0) {
						return;
					}
					companion.altitude = altitude;
				}
				// A mount with flags2 262144 throws the player off when its animation at
				// `frameBase` + 5 or + 6 finishes.
				if ((companion.flags2 & 262144) != 0
						&& (Entity
								.getAnim(companion) == GameScreen.frameTable[companion.frameBase
										+ 4 + 1]
								|| Entity.getAnim(
										companion) == GameScreen.frameTable[companion.frameBase
												+ 5 + 1])
						&& Entity.animEnded(companion)) {
					swapToPartner(true);
					return;
				}
				// Companion state 4 plays while altitudes overlap (bit 4194304) or an animation in
				// state 4 or 6 is still running; otherwise 1 when standing still and 2 when
				// moving.
				if ((companion.flags2 & 33554432) == 0
						&& ((status & 4194304) != 0
								|| (companion.state == 4 || companion.state == 6)
										&& !Entity.animEnded(companion))) {
					companion.state = 4;
				} else if (speed <= 0 && (status & 256) == 0) {
					companion.state = 1;
				} else {
					companion.state = 2;
				}
				companion.updateFrame();
				// Mounts with flag 4 or flags2 1073741824 call `hitPlayer(6)` while walking under
				// direction input.
				if (((companion.flags & 4) != 0
						|| (companion.flags2 & 1073741824) != 0)
						&& applyInput(false) != -1
						&& (companion.flags2 & 32768) == 0
						&& companion.state == 2) {
					companion.hitPlayer(6);
				}
				if (Entity.animEnded(companion)
						|| 1 << direction != companion.dirMask
						&& (companion.flags2 & 1048576) == 0) {
					companion.status |= 8388608;
				}
				if ((companion.flags2 & 32768) != 0) {
					companion.updateJumpFlag();
					altitude = companion.altitude;
				}
				// Ride time runs down one frame per call and is shown through `bossBar[4]`; when
				// it reaches 0 the player is thrown off.
				if (companion.stateTimer > 0) {
					--companion.stateTimer;
					GameScreen.levelFlags |= 16777216;
					GameScreen.bossBar[4] = (short) companion.stateTimer;
					if ((companion.flags2 & 1048576) != 0) {
						direction = 1;
					}
					companion.setAnim(
							(byte) (1 << direction),
							(byte) GameScreen.frameTable[direction]);
					labelX = (companion.bounds[12]
							>> 8);
					labelY = (companion.bounds[13]
							>> 8);
					return;
				}
				swapToPartner(true);
				return;
			}
			// Carrier mounts accelerate by 300 per frame up to 2048 and keep going while no
			// direction is held and the next cell to the right is clear.
			companion.hitPlayer(6);
			if (dx < 2048) {
				dx += 300;
			}
			if (applyInput(false) == -1
					&& isClear(1, posX + dx, posY)) {
				direction = 1;
				heldDirs = 2;
				return;
			}
		}
		swapToPartner(false);
	}

	/**
	 * Free-movement step outside grid mode. It applies input-driven movement while hurt, when no
	 * action is running, or after `updateMovement` finishes one; during an action the attack
	 * update owns the frame. `checkIdleInput` runs every call.
	 */
	private void updateNormal() {
		if (state == 5
				|| (((TileMap2.input & 1) == 0 && (status & 512) == 0)
						&& (status & 16) == 0) || updateMovement()) {
			status &= -529;
			setInputFlag();
			// On the first fully idle frame `phase` is set to -5. The increment below reaches 0 on
			// the fifth idle call, dropping the button latches.
			if (TileMap2.input == 0
					&& (status & 65536) == 0 && phase >= 0) {
				phase = -5;
			}
			if (++phase == 0) {
				clearFlags();
			}
			applyInput(false);
			// Releasing button 1 ends the action-running bit and resets the hold counter.
			if (TileMap2.input != 1
					&& (TileMap2.input & 1) == 0) {
				status &= -2049;
				this.idleTimer = 0;
			}
			if ((status & 64) == 0) {
				status &= -1025;
			}
			updateAnimState();
		}
		checkIdleInput();
	}

	/**
	 * Auto-run bit and bit 256 force facing right with states 4 and 3. Otherwise the pose comes
	 * from input and speed.
	 */
	private void updateAnimState() {
		if ((status & 1073741824) != 0) {
			direction = 1;
			state = 4;
		} else if ((status & 256) != 0) {
			direction = 1;
			state = 3;
		} else if ((TileMap2.input & 30) != 0) {
			// Walking maps speed to states: 0..639 gives 2, 640..1279 gives 3, and 1280 (the cap)
			// gives 4.
			state = 2 + speed * 2 / 1280;
		} else if (speed > 1024) {
			state = 1;
		} else {
			state = 0;
		}
	}

	/**
	 * While mounted the limit is `(enemyTable entry + 1) << 8`, so an entry of 5 gives 1536; on
	 * foot it is 1536.
	 */
	private void resetSpeedLimit() {
		maxSpeed = (status & 16384) != 0
				? GameScreen.enemyTable[companion.typeId * 16 + 4]
						+ 1 << 8
				: 1536;
	}

	/**
	 * Grid movement for `GameScreen.state` 23 and 3. The player rests on cell centres, and a
	 * direction press starts a 3 px per frame step to the next clear cell. On arrival it snaps to
	 * the centre and checks triggers there.
	 */
	private void updateSnap() {
		int cellW = TileMap2.sysMapInfo[22 * TileMap2.activeMap + 6];
		// Cell centre in fixed point: with 16 px cells, pixel 37 gives (37/16)*16 + 8 = 40, stored
		// as 40 << 8.
		int snapX = ((posX >> 8) / cellW) * cellW
				+ (cellW >> 1) << 8;
		int cellH = TileMap2.sysMapInfo[22 * TileMap2.activeMap + 7];
		int snapY = ((posY >> 8) / cellH) * cellH
				+ (cellH >> 1) << 8;
		updateState();
		state = 13;
		if (!stepping) {
			posX = snapX;
			posY = snapY;
			// Level flag 1048576, or no direction held, keeps the player on the cell and only
			// checks triggers.
			if ((GameScreen.levelFlags & 1048576) != 0
					|| applyInput(true) == -1) {
				checkTriggers(posX, posY, posX, posY);
			} else if (isClear(direction, posX,
					posY)) {
				setStepVelocity(direction);
				stepping = true;
				GameScreen.showHint = false;
			} else {
				dy = 0;
				dx = 0;
			}
		}
		if (stepping) {
			applyMovement(dx, dy, direction);
			steps = 0;
			if (direction != 0 && direction != 2) {
				if (dx != 0) {
					// Whole steps left to the centre. It reaches 0 once less than one step
					// remains, so a 16 px cell at 768 per frame arrives after five steps and a
					// final snap.
					steps = (snapX - posX) / dx;
				}
			} else if (dy != 0) {
				steps = (snapY - posY) / dy;
			}
			boolean blocked = !isClear(direction, posX,
					posY);
			// Arriving against a wall zeroes the velocity so the next frame waits for input.
			if (steps == 0) {
				stepping = false;
				posX = snapX;
				posY = snapY;
				if (blocked) {
					setStepVelocity(-1);
				}
				checkTriggers(posX, posY, posX, posY);
			}
		}
	}

	/**
	 * Grid step velocity 768 (3 px per frame) along one axis; any other `dir`, such as -1, stops.
	 */
	private void setStepVelocity(int dir) {
		dx = 0;
		dy = 0;
		switch (dir) {
		case 0:
			dy = -768;
			break;
		case 2:
			dy = 768;
			break;
		case 3:
			dx = -768;
			break;
		case 1:
			dx = 768;
			break;
		}
	}

	/**
	 * Returns true if a blocking creature overlaps the box at the player's altitude, so
	 * `applyMovement` keeps the old position. A qualifying jump or recoil onto a kind-1 creature
	 * mounts it instead, which also returns true.
	 */
	private boolean checkSolid(int x1, int y1, int x2, int y2) {
		for (int slot = 0; slot < 16; slot++) {
			Creature creature = (Creature) GameScreen.entities[1 + slot];
			// A creature blocks only with `blockFlags` 2, when alive, not down or removed, and not
			// in states 3 or 24. Collide flag 1 makes the blocking solid.
			if (altitude - (height << 8) <= creature.altitude
					&& altitude >= creature.altitude
							- (creature.height << 8)
					&& (creature.flags2 & 524288) == 0
					&& (creature.blockFlags & 2) != 0
					&& (creature.status & 8) != 0
					&& creature.state != 3 && (creature.status & 0x20400) == 0
					&& creature.state != 24
					&& creature.posX + creature.bounds[2] >= x1
					&& creature.posY + creature.bounds[3] >= y1
					&& creature.posX + creature.bounds[0] <= x2
					&& creature.posY + creature.bounds[1] <= y2) {
				// jumping onto a rideable creature mounts it
				if ((status & 16384) == 0 && state != 6
						&& (status & 1073741824) == 0
						&& state != 5
						&& ((creature.state == 14 && state < 5
								&& TileMap2.input != 0)
								|| ((status & 16777216) != 0
										&& verticalSpeed < 0
										&& mode == 10 && creature.state != 11))
						&& (creature.status & 0x1120000) == 0
						&& creature.kind == 1) {
					// Mounting requires not already riding, dying, hurt or auto-running. The
					// creature must be a stunned state-14 creature approached with input, or the
					// player must be falling in a mode-10 jump.
					updateState();
					syncCompanion(creature);
					// Sets the mounted bit 16384 and bit 2097152, which sends the next `update`
					// through the mount-landing states 11 and 12 into riding state 10.
					this.status |= 2113536;
					creature.status |= 1024;
					if (creature.slot != -1) {
						GameScreen.spawnFlags[creature.slot] |= 1;
					}
					GameScreen.bossBar[4] = (short) companion.stateTimer;
					GameScreen.bossBar[5] = (short) companion.stateTimer;
					return true;
				}
				if ((creature.collideFlags & 1) != 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Spawns dust on the ground and applies a lunge impulse for the current mode. Entry 3 of the
	 * mode's `animTable` row holds flags: 2, 4 and 8 for dust, and 16, 32, 64 and 128 for the
	 * impulse conditions. Entries 4 and 5 hold the impulse in pixels.
	 */
	private void updateDirectionFx() {
		int row = 38 + mode * 6;
		if ((status & 16777216) == 0) {
			if (state == 5 || state == 3 || state == 4
					|| (((status & 16) != 0)
							&& (Entity.frameTriggered(this)
									&& (GameScreen.animTable[row + 3] & 4) != 0
									|| (GameScreen.animTable[row + 3] & 2) != 0
									|| ((GameScreen.animTable[row + 3] & 8) != 0
											&& (status & 64) != 0
											&& (status & 8388608) != 0)))) {
				GameScreen.addEffect(0, posX >> 8,
						posY >> 8,
						GameScreen.hero.animIndex == 3 ? 1 : 0, 0, 0,
						inWater);
			}
		}
		// No lunge while knocked back (bit 64). The impulse is mirrored when not facing right.
		if ((status & 64) == 0) {
			if ((status & 16) != 0) {
				if ((GameScreen.animTable[row + 3] & 128) != 0
						|| (Entity.frameTriggered(this)
								&& (GameScreen.animTable[row + 3] & 16) != 0)
						|| ((status & 1024) != 0
								&& (GameScreen.animTable[row + 3] & 64) != 0)
						|| ((status & 128) != 0
								&& (GameScreen.animTable[row + 3] & 32) != 0)) {
					status &= -1025;
					this.impulseX = GameScreen.animTable[row + 4] << 8;
					this.impulseY = GameScreen.animTable[row + 5] << 8;
					if (direction != 1) {
						this.impulseX = -this.impulseX;
					}
				}
			}
		}
	}

	/**
	 * Gravity and landing. `floor` is the landing altitude: 0 for ground, or a mount's seat
	 * height. Altitude below 0 is above the ground. Returns true only on landing.
	 */
	private boolean tryStep(int floor) {
		// The probe point is 32 px above the sprite's feet. Speed is limited to ±3072 only while
		// that point is on the visible map rows.
		int probeY = altitude - this.verticalSpeed - 8192
				+ this.posY;
		int surface;
		if ((surface = TileMap2
				.screenY(TileMap2.activeMap, probeY)
				>> 8) >= TileMap2.baseY) {
			if (this.verticalSpeed > 3072) {
				this.verticalSpeed = 3072;
			} else if (this.verticalSpeed < -3072) {
				this.verticalSpeed = -3072;
			}
		}
		// During hit-stop (bit 128) gravity is paused. A jump at 2816 loses 225 a frame and peaks
		// after about 12 frames.
		if ((status & 128) == 0) {
			verticalSpeed -= 225;
			if (surface >= TileMap2.baseY) {
				altitude -= verticalSpeed;
			}
		}
		if (altitude >= floor && verticalSpeed <= 0) {
			setFacing();
			if (state == 6) {
				return true;
			}
			// On a ledge or pit tile (bit 4096) the player is not caught; movement stops, and
			// falling more than 32 px below ground kills.
			if ((status & 4096) == 0
					|| (status & 2097152) != 0) {
				altitude = 0;
				status &= -16777217;
				verticalSpeed = 0;
				resetSpeedLimit();
				return true;
			}
			dy = 0;
			dx = 0;
			if (altitude > 8192 && state != 6) {
				die();
			}
		}
		return false;
	}

	/**
	 * Starts the death sequence: dismounts first and keeps three quarters of the counter at save
	 * offset 22 (10 becomes 10 − 2 = 8), except in level type 21. It then commits progress and
	 * enters state 6 for 36 frames.
	 */
	public final void die() {
		int counter;
		if ((status & 16384) != 0) {
			swapToPartner(false);
		}
		if (GameScreen
				.levelType(GameScreen.levelAt(28)) != 21) {
			int newCount = (counter = TileMap2.readInt(
					GameScreen.saveData, 22))
					- (counter >> 2);
			TileMap2.writeValue(GameScreen.saveData,
					22, newCount);
		}
		setFacing();
		mode = 0;
		animOffset = 0;
		status &= ~0xe70;
		labelX = 0;
		if ((GameScreen.levelFlags & 2048) != 0) {
			GameScreen.levelFlags &= -2049;
		}
		GameScreen.levelFlags |= 65552;
		GameScreen.commitProgress(false);
		frameCounter = 36;
		status |= 1048576;
		state = 6;
	}

	/**
	 * Tests the map cell one cell width or height away from (x, y) in direction `dir`; entries 6
	 * and 7 of the map info are the cell size. Any other `dir` tests (x, y) itself.
	 */
	public static boolean isClear(int dir, int x, int y) {
		int dx = 0;
		int dy = 0;
		if (dir == 0) {
			dy = -(TileMap2.sysMapInfo[22 * TileMap2.activeMap + 7]
					<< 8);
		} else if (dir == 2) {
			dy = TileMap2.sysMapInfo[22 * TileMap2.activeMap + 7]
					<< 8;
		} else if (dir == 3) {
			dx = -(TileMap2.sysMapInfo[22
					* TileMap2.activeMap + 6] << 8);
		} else if (dir == 1) {
			dx = TileMap2.sysMapInfo[22 * TileMap2.activeMap
					+ 6]
					<< 8;
		}
		if (TileMap2.solidAt(TileMap2.activeMap, x
				+ dx, y + dy) == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Moves the player by velocity (vx, vy) in 8.8 units. It adds and decays the impulse, applies
	 * friction and the speed clamp, keeps the box inside the world, and pushes it out of solid
	 * tiles by corner tests. The position is committed only if `checkSolid` finds no creature in
	 * the way. Returns false only for blocked corner patterns, where the player does not move.
	 */
	private boolean applyMovement(int vx, int vy, int dir) {
		int minSpeed = 0;
		int oldLeft = posX + bounds[0];
		int oldRight = posX
				+ bounds[2];
		// Dust puffs on the animation's trigger frame while moving fast on the ground.
		if (Entity.frameTriggered(this)
				&& speed >= 1024
				&& (status & 16777216) == 0) {
			GameScreen.addEffect(0, posX >> 8,
					posY >> 8,
					this.direction == 1 ? 0 : 1, 0, 0,
					inWater);
		}
		// Impulse decays by 768 per frame and ends at ±256: 2000 becomes 1232, then 464, then 256,
		// and the next frame clears it along with bits 64 and 1024.
		if ((Math.abs(this.impulseY) > 256 || Math.abs(this.impulseX) > 256)
				&& ((status & 8388608) != 0 || state == 5
						|| this.mode == 8 || (status & 1024) != 0
						|| (status & 512) != 0)) {
			vx += this.impulseX;
			vy += this.impulseY;
			if (Math.abs(this.impulseX) > 768) {
				this.impulseX -= this.impulseX > 0 ? 768 : -768;
			} else if (this.impulseX != 0) {
				this.impulseX = this.impulseX > 0 ? 256 : -256;
			}
			if (Math.abs(this.impulseY) > 768) {
				this.impulseY -= this.impulseY > 0 ? 768 : -768;
			} else if (this.impulseY != 0) {
				this.impulseY = this.impulseY > 0 ? 256 : -256;
			}
		} else {
			this.impulseY = 0;
			this.impulseX = 0;
			status &= -1089;
		}
		this.dx = vx;
		this.dy = vy;
		int grip;
		// Ground friction is 95 per axis, so `dx` 50 becomes 0. In the air there is no friction
		// but a floor of 768, so a nonzero `dx` of 500 becomes 768; mode 5 uses a small friction
		// of 12.
		if ((status & 16777216) != 0) {
			minSpeed = 768;
			grip = this.mode == 5 ? 12 : 0;
		} else {
			grip = 95;
		}
		// Grid mode skips friction so grid steps keep their exact speed.
		if (state != 13 || (status & 1073741824) != 0) {
			if (this.dx - grip > minSpeed) {
				this.dx -= grip;
			} else if (this.dx + grip < -minSpeed) {
				this.dx += grip;
			} else if (this.dx > 0) {
				this.dx = minSpeed;
			} else if (this.dx < 0) {
				this.dx = -minSpeed;
			}
			if (this.dy - grip > minSpeed) {
				this.dy -= grip;
			} else if (this.dy + grip < -minSpeed) {
				this.dy += grip;
			} else if (this.dy > 0) {
				this.dy = minSpeed;
			} else if (this.dy < 0) {
				this.dy = -minSpeed;
			}
		}
		if (this.dx > this.maxSpeed) {
			this.dx = this.maxSpeed;
		} else if (this.dx < -this.maxSpeed) {
			this.dx = -this.maxSpeed;
		}
		if (this.dy > this.maxSpeed) {
			this.dy = this.maxSpeed;
		} else if (this.dy < -this.maxSpeed) {
			this.dy = -this.maxSpeed;
		}
		// `speed` is the larger axis, capped at 1280; above 1024 the fast bit 8192 is set.
		int absX = Math.abs(this.dx);
		int absY = Math.abs(this.dy);
		speed = (absX >= absY ? absX : absY);
		if (speed > 1280) {
			speed = 1280;
		}
		if (speed > 1024) {
			status |= 8192;
		} else {
			status &= -8193;
		}
		int nx = posX + this.dx;
		int ny = posY + this.dy;
		int bx0 = nx + bounds[0];
		int by0 = ny + bounds[1];
		int bx1 = nx + bounds[2];
		int by1 = ny + bounds[3];
		int tw = TileMap2.sysMapInfo[22 * TileMap2.activeMap + 1];
		int th = TileMap2.sysMapInfo[22 * TileMap2.activeMap + 2];
		int cw = TileMap2.sysMapInfo[22 * TileMap2.activeMap + 6];
		int ch = TileMap2.sysMapInfo[22 * TileMap2.activeMap + 7];
		// The world size in fixed point is tiles times cell size. An overshoot past either edge is
		// removed plus one unit, leaving the box at most `worldW` − 1.
		int worldW = tw * cw << 8;
		int worldH = th * ch << 8;
		clampX: {
			int adj;
			if (bx0 < 0) {
				adj = bx0;
			} else {
				if (bx1 < worldW) {
					break clampX;
				}
				adj = bx1 - worldW + 1;
			}
			nx -= adj;
			bx0 -= adj;
			bx1 -= adj;
		}
		clampY: {
			int adj;
			if (by0 < 0) {
				adj = by0;
			} else {
				if (by1 < worldH) {
					break clampY;
				}
				adj = by1 - worldH + 1;
			}
			ny -= adj;
			by0 -= adj;
			by1 -= adj;
		}
		if (vx != 0 || vy != 0) {
			int cx0 = (bx0 >> 8) / cw;
			int cy0 = (by0 >> 8) / ch;
			int cx1 = (bx1 >> 8) / cw;
			int cy1 = (by1 >> 8) / ch;
			// one bit per blocked corner: 1 top-left, 2 top-right, 4 bottom-left, 8 bottom-right
			int mask = 0;
			int topLeft;
			// A tile whose low two bits are 1 or 2 is solid.
			if ((topLeft = TileMap2.tilemapBuf[cy0 * tw + cx0] & 3) == 1
					|| topLeft == 2) {
				mask = 1;
			}
			int topRight;
			if ((topRight = TileMap2.tilemapBuf[cy0 * tw + cx1] & 3) == 1
					|| topRight == 2) {
				mask |= 2;
			}
			int bottomLeft;
			if ((bottomLeft = TileMap2.tilemapBuf[cy1 * tw + cx0] & 3) == 1
					|| bottomLeft == 2) {
				mask |= 4;
			}
			int bottomRight;
			if ((bottomRight = TileMap2.tilemapBuf[cy1 * tw + cx1] & 3) == 1
					|| bottomRight == 2) {
				mask |= 8;
			}
			int pushY = 0;
			int pushX = 0;
			if (mask != 0) {
				// With one blocked corner, the old box edge shows which axis was crossed. The
				// player is pushed back on that axis and nudged 2 px along the other when the
				// overlap is at most 6 px, letting it slide round corners.
				if (mask == 8) {
					int edge = cx1 * cw << 8;
					if (oldRight > edge) {
						int depth = bx1 - edge;
						pushY = by1 - (cy1 * ch - 1 << 8);
						if (depth >> 8 <= 6) {
							pushX = 512;
						}
					} else {
						int depth = by1 - (cy1 * ch << 8);
						pushX = bx1 - (cx1 * cw - 1 << 8);
						if (depth >> 8 <= 6) {
							pushY = 512;
						}
					}
				} else if (mask == 4) {
					int edge = cx0 * cw + cw - 1 << 8;
					if (oldLeft < edge) {
						int depth = edge - bx0;
						pushY = by1 - (cy1 * ch - 1 << 8);
						if (depth >> 8 <= 6) {
							pushX = -512;
						}
					} else {
						int depth = by0 - (cy1 * ch << 8);
						pushX = bx0 - (cx0 * cw + cw << 8);
						if (depth >> 8 <= 6) {
							pushY = 512;
						}
					}
				} else if (mask == 2) {
					int edge = cx1 * cw << 8;
					if (oldRight > edge) {
						int depth = bx1 - edge;
						pushY = by0 - (cy0 * ch + ch << 8);
						if (depth >> 8 <= 6) {
							pushX = 512;
						}
					} else {
						int depth = (cy0 * ch + ch - 1 << 8) - by1;
						pushX = bx1 - (cx1 * cw - 1 << 8);
						if (depth >> 8 <= 6) {
							pushY = -512;
						}
					}
				} else if (mask == 1) {
					int edge = cx0 * cw + cw - 1 << 8;
					if (oldLeft < edge) {
						int depth = edge - bx0;
						pushY = by0 - (cy0 * ch + ch << 8);
						if (depth >> 8 <= 6) {
							pushX = -512;
						}
					} else {
						int depth = (cy0 * ch + ch - 1 << 8) - by0;
						pushX = bx0 - (cx0 * cw + cw << 8);
						if (depth >> 8 <= 6) {
							pushY = -512;
						}
					}
				} else if (mask == 12) {
					// Two corners on one side push out along that axis; three corners push out on
					// both.
					pushY = by1 - (cy1 * ch - 1 << 8);
				} else if (mask == 10) {
					pushX = bx1 - (cx1 * cw - 1 << 8);
				} else if (mask == 5) {
					pushX = bx0 - (cx0 * cw + cw << 8);
				} else if (mask == 3) {
					pushY = by0 - (cy0 * ch + ch << 8);
				} else if (mask == 11) {
					pushY = by0 - (cy0 * ch + ch << 8);
					pushX = bx1 - (cx1 * cw - 1 << 8);
				} else if (mask == 14) {
					pushY = by1 - (cy1 * ch - 1 << 8);
					pushX = bx1 - (cx1 * cw - 1 << 8);
				} else if (mask == 13) {
					pushY = by1 - (cy1 * ch - 1 << 8);
					pushX = bx0 - (cx0 * cw + cw << 8);
				} else {
					// Masks 6, 9 and 15 have no push-out: the move is refused and only the tile
					// stance is updated.
					if (mask != 7) {
						if (state != 13
								&& ((status & 16384) != 0
										&& (companion.flags2
												& 32768) == 0
										|| (status & 16384) == 0)) {
							updateStance(posX, posY);
						}
						return false;
					}
					pushY = by0 - (cy0 * ch + ch << 8);
					pushX = bx0 - (cx0 * cw + cw << 8);
				}
			}
			ny -= pushY;
			nx -= pushX;
		}
		// Creatures veto the move after tile resolution; the velocity is kept either way.
		if (!checkSolid(nx + bounds[0], ny
				+ bounds[1],
				nx + bounds[2],
				ny + bounds[3])) {
			posX = nx;
			posY = ny;
		}
		if (state != 13
				&& ((status & 16384) != 0
						&& (companion.flags2 & 32768) == 0
						|| (status & 16384) == 0)) {
			updateStance(posX, posY);
		}
		return true;
	}

	/**
	 * Remembers the facing in `heldDirs` and, outside the auto-scroll modes, restarts the camera
	 * swing speed at 2048.
	 */
	private void setFacing() {
		if (direction == 1) {
			this.heldDirs |= 2;
			this.heldDirs &= -9;
		} else {
			this.heldDirs |= 8;
			this.heldDirs &= -3;
		}
		if ((status & (0x40000000 | 0x100)) == 0) {
			this.scrollSpeed = 2048;
		}
	}

	/**
	 * Follows the player with the camera outside auto-scroll levels. The target leads by
	 * `cameraLead` and sits `cameraOffsetY` above the player; grid states 23 and 3 centre it
	 * exactly. The view and a half-speed background layer are scrolled, then the lead is eased and
	 * spawns refreshed. With `heldDirs` 0 only the spawns update.
	 */
	public final void updateCamera(boolean force) {
		int tx;
		int ty;
		if (GameScreen.state != 23
				&& GameScreen.state != 3) {
			tx = posX + cameraLead;
			ty = posY + cameraOffsetY + altitude;
		} else {
			tx = (this.cameraX = posX);
			ty = posY;
		}
		if (heldDirs != 0) {
			int camX;
			if (this.cameraX != tx) {
				// The camera closes half the remaining gap each frame: from 0 toward 4096 it goes
				// 2048, 3072, 3584, and snaps once within 256 (1 px).
				cameraX -= this.cameraX - tx >> 1;
				if (GameCore.absValue(this.cameraX - tx) <= 256) {
					cameraX = tx;
				}
				camX = cameraX;
			} else {
				camX = tx;
			}
			int screenTx = camX >> 8;
			int oldLeft = TileMap2.sysMapInfo[22 * TileMap2.activeMap + 10];
			int edges = TileMap2.scrollView(
					TileMap2.activeMap, screenTx, ty >> 8,
					false, true);
			// The second layer moves at half the horizontal speed for parallax. Bits 4 and 8 of
			// the `scrollView` result hold it still unless `force`; `levelEffects` 16384 scrolls
			// it by the change of the view's left edge instead.
			if (TileMap2.mapLayerCount > 1
					&& ((edges & 12) == 0 || force)) {
				int scrollY = TileMap2.sysMapInfo[22
						* TileMap2.viewLayer + 5] - (TileMap2.scrollTop
								- TileMap2.sysMapInfo[22 * TileMap2.activeMap
										+ 13]);
				if ((GameScreen.levelEffects & 16384) != 0
						&& !force) {
					int dx = TileMap2.sysMapInfo[22 * TileMap2.activeMap
							+ 10] - oldLeft >> 1;
					TileMap2.scrollLayer(TileMap2.viewLayer,
							dx, 0, 132, 0);
				} else if ((GameScreen.levelEffects & 16384) != 0) {
					TileMap2.scrollView(TileMap2.viewLayer,
							0, scrollY, true, true);
				} else {
					TileMap2.scrollView(TileMap2.viewLayer,
							screenTx >> 1,
							scrollY, true, true);
				}
			}
			// The lead swings by `scrollSpeed` toward the held side, while `scrollSpeed` decays by
			// 143 a frame down to 256.
			dampSpeed(4096, -143, 256, 3072);
		}
		GameScreen.updateSpawns();
	}

	/**
	 * Auto-scroll camera. The camera and player advance by `scrollSpeed` each frame and the player
	 * is kept within the view minus `margin`. With `autoScroll`, the map layer scrolls and wraps;
	 * otherwise the view follows `cameraX`.
	 */
	public final void scrollCamera(boolean force, boolean autoScroll) {
		int dv = 0;
		int baseIdx = 22 * TileMap2.activeMap;
		int margin;
		if (autoScroll) {
			dv = 256;
			margin = 0;
		} else {
			// In auto-run on the ground the speed eases down by 192 a frame, or up by 32 a frame
			// in water, within 256..2048.
			if ((status & 1073741824) != 0
					&& (status & 16777216) == 0) {
				dv = (status & 0x80000000) != 0 ? 32
						: -192;
			}
			margin = 12;
		}
		this.scrollSpeed += dv;
		if (this.scrollSpeed > 2048) {
			this.scrollSpeed = 2048;
		} else if (this.scrollSpeed < 256) {
			this.scrollSpeed = 256;
		}
		// Dying or airborne stops the scroll.
		if ((status & 1048576) == 0
				&& altitude <= 0) {
			cameraX += this.scrollSpeed;
		} else {
			scrollSpeed = 0;
		}
		// Entry 10 is the view's left edge in pixels and entry 12 its width.
		int minX = TileMap2.sysMapInfo[baseIdx + 10]
				+ margin << 8;
		int maxX = TileMap2.sysMapInfo[baseIdx + 10]
				+ TileMap2.sysMapInfo[baseIdx + 12]
				- margin
				<< 8;
		posX += scrollSpeed;
		if (posX < minX) {
			posX = minX;
		} else if (posX >= maxX) {
			posX = maxX;
		}
		int camX = cameraX;
		int py = posY;
		if (autoScroll) {
			if (py >> 8 > TileMap2.sysMapInfo[baseIdx + 9]) {
				TileMap2.sysMapInfo[baseIdx
						+ 11] = TileMap2.sysMapInfo[baseIdx + 9];
			}
			int scrollHit = TileMap2.scrollLayer(
					TileMap2.activeMap, scrollSpeed >> 8, 0,
					132, 0);
			cameraX = TileMap2.sysMapInfo[baseIdx + 10]
					<< 8;
			// the layer wrapped: shift the player and tracked objects back
			if ((scrollHit & 8) != 0) {
				posX -= camX;
				for (int slot = 0; slot < 16; slot++) {
					Creature tracked;
					if (((tracked = (Creature) GameScreen.entities[1 + slot]).status
							& 8) != 0
							&& (tracked.flags2 & 4096) != 0) {
						tracked.posX -= camX;
					}
				}
			}
		} else {
			int edges = TileMap2.scrollView(
					TileMap2.activeMap, camX >> 8, py >> 8,
					autoScroll, !autoScroll);
			if (TileMap2.mapLayerCount > 1
					&& ((edges & 12) == 0 || force)) {
				int scrollY = TileMap2.sysMapInfo[22
						* TileMap2.viewLayer + 5] - (TileMap2.scrollTop
								- TileMap2.sysMapInfo[22 * TileMap2.activeMap
										+ 13]);
				TileMap2.scrollView(TileMap2.viewLayer,
						camX >> 1, scrollY, true, true);
			}
		}
		// Outside the auto-scroll modes the lead is eased again, cancelling the speed change made
		// above.
		if ((status & (0x40000000 | 0x100)) == 0) {
			dampSpeed(4096, -dv, 256, 2048);
		}
		GameScreen.updateSpawns();
	}

	/**
	 * Moves `cameraLead` by `scrollSpeed` toward the held side, within ±`leadLimit`, or back
	 * toward 0 when neither side is held. It then adds `delta` to `scrollSpeed`, kept within
	 * `floor` and the smaller of `ceiling` and 3072.
	 */
	private void dampSpeed(int leadLimit, int delta, int floor, int ceiling) {
		if ((heldDirs & 8) != 0) {
			this.cameraLead -= scrollSpeed;
			if (this.cameraLead < -leadLimit) {
				this.cameraLead = -leadLimit;
			}
		} else if ((heldDirs & 2) != 0) {
			this.cameraLead += scrollSpeed;
			if (this.cameraLead > leadLimit) {
				this.cameraLead = leadLimit;
			}
		} else if (this.cameraLead > 0) {
			this.cameraLead = this.cameraLead - scrollSpeed > 0
					? this.cameraLead - scrollSpeed
					: 0;
		} else if (this.cameraLead < 0) {
			this.cameraLead = this.cameraLead + scrollSpeed < 0
					? this.cameraLead + scrollSpeed
					: 0;
		}
		this.scrollSpeed += delta;
		if (this.scrollSpeed < floor) {
			this.scrollSpeed = floor;
		} else {
			if (ceiling > 3072) {
				ceiling = 3072;
			}
			if (this.scrollSpeed < ceiling) {
				return;
			}
			this.scrollSpeed = ceiling;
		}
	}

	/**
	 * Draws the ground shadow at the feet, offset 8 px left and 3 px up. It is not drawn in states
	 * 23, 3 or 12, when inactive, or on a ledge tile.
	 */
	public final void paintShadow(Graphics graphics) {
		this.screenX = TileMap2.screenX(TileMap2.activeMap, posX);
		this.screenY = TileMap2.screenY(TileMap2.activeMap, posY);
		if (GameScreen.state != 23
				&& GameScreen.state != 3
				&& GameScreen.state != 12) {
			if ((status & 1) != 0) {
				if ((status & 4096) == 0) {
					int dx = TileMap2.viewX
							+ TileMap2.shakeX
							+ (screenX >> 8) - 8;
					int dy = TileMap2.viewY
							+ TileMap2.shakeY
							+ (screenY >> 8) - 3;
					graphics.drawImage(GameScreen.images[1].images[0], dx, dy, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	/**
	 * Draws the mount under the player. In the last 18 frames of ride time it also draws a
	 * blinking marker at the label offset above the player.
	 */
	public final void paint(Graphics graphics) {
		screenX = TileMap2.screenX(TileMap2.activeMap, posX);
		screenY = TileMap2.screenY(TileMap2.activeMap, posY);
		if ((status & 16384) != 0) {
			companion.screenX = TileMap2.screenX(
					TileMap2.activeMap, companion.posX);
			companion.screenY = TileMap2.screenY(
					TileMap2.activeMap, companion.posY);
			companion.paint(graphics);
		}
		super.paint(graphics);
		if (this.companion.stateTimer < 18
				&& (status & 16384) != 0) {
			TileMap2.drawAnim(graphics,
					TileMap2.toScreenX(TileMap2.activeMap,
							labelX + (posX >> 8)),
					TileMap2
							.depthAt(TileMap2.activeMap,
									labelY + (posY
											+ altitude) >> 8)
							- height,
					95, GameScreen.tick & 1, -1, true, 0,
					(byte[]) TileMap2.animData[GameScreen.animIds[2]]);
		}
	}

	/**
	 * Mode 5 clears bit 4 on both sprites, `force` sets it, and otherwise it toggles each call,
	 * giving the hurt flicker.
	 */
	private void setLinkFlag(boolean force) {
		if (this.mode == 5) {
			companion.status &= -5;
			status &= -5;
		} else if (force) {
			companion.status |= 4;
			status |= 4;
		} else {
			companion.status ^= 4;
			status ^= 4;
		}
	}

	private void syncPartners() {
		Entity.tickAnim(companion);
		Entity.tickAnim(this);
	}

	/**
	 * Alternates the sprite 3 px left and back, so every two calls leave `offsetX` unchanged.
	 */
	private void toggleShake() {
		status ^= 32768;
		if ((status & 32768) != 0) {
			offsetX -= 768;
		} else {
			offsetX += 768;
		}
	}

	/**
	 * Dismounts: copies the companion's altitude, position and health back to the real creature at
	 * `entityId`. That creature is knocked down (bit 1048576, state 3) and its spawn slot updated
	 * so it reappears there. The player is relaunched: mode 10 upward at 2816 (pushed left by 1280
	 * for non-carrier mounts) when thrown or off a carrier, otherwise mode 7 with a small 256 hop.
	 */
	public final void swapToPartner(boolean thrown) {
		Creature mount;
		(mount = (Creature) GameScreen.entities[companion.entityId]).altitude = companion.altitude;
		mount.posX = companion.posX;
		mount.posY = companion.posY;
		mount.health = companion.health;
		// Clears bits 4, 1024 and 33554432 on the creature.
		mount.status &= 0xfdfffbfb;
		mount.status |= 1048576;
		mount.state = 3;
		mount.canEnter(mount.posX, mount.posY);
		mount.stateTimer = 4;
		if (mount.slot != -1) {
			GameScreen.spawnFlags[mount.slot] &= -2;
			GameScreen.spawnFlags[mount.slot] |= 12;
			GameScreen.spawnX[mount.slot] = (short) (mount.posX >> 8);
			GameScreen.spawnY[mount.slot] = (short) (mount.posY >> 8);
		}
		status &= -16385;
		resetSpeedLimit();
		resetFall();
		status |= 2048;
		if ((companion.flags2 & 512) == 0
				&& !thrown) {
			mode = 7;
			verticalSpeed = 256;
		} else {
			mode = 10;
			verticalSpeed = 2816;
			if ((companion.flags2 & 512) == 0) {
				dx = -1280;
			}
		}
		// A mount left with no health is defeated on dismount.
		if (mount.health <= 0) {
			mount.defeat();
		}
		startAnim(GameScreen.frameTable[10 + state + mode + animOffset
				+ 9]);
		status |= 16777216;
		// The player starts from the seat height, then the label offsets are cleared.
		this.altitude = companion.altitude + (labelY << 8);
		this.labelX = 0;
		labelY = 0;
	}
}
