/*
 * Drives one game object that acts, depending on kind, as an enemy-table creature (kinds 1 and 2),
 * a pickup (kind 3), or a short-lived effect that spawn turns it into. place passes a five-value
 * record through GameScreen.playerParams into loadData, which reads per-type rows from the
 * GameScreen tables; chooseAction then picks the first behaviour state. Each tick, update runs a
 * state machine keyed by state and steered by the bit sets in status, flags and flags2, and it
 * moves the object in units of 1/256 pixel (shift right by 8 for pixels). Damage goes from
 * takeDamage to defeat, then through state 20 and state 13 or 18, and ends in triggerEffects.
 * paintShadow and paint draw the result, and much of the shared state lives in GameScreen statics
 * (hero, bossBar, levelFlags) and in TileMap2's active map.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The kind field picks the role: 1 and 2 read enemyTable and npcInfo, 3 reads pickupTable and
 * itemInfo, and any other kind keeps whatever loadData left.
 */
final class Creature extends Entity {
    /**
     * animSet indexes GameScreen.animIds, and typeId selects the table row. A variant of -1 marks
     * an object not tied to a spawn slot. frameBase and dirBase are offsets into
     * GameScreen.frameTable for per-state frames and per-direction transforms.
     */
    int animSet, typeId, variant, frameBase, dirBase;
    /**
     * facing holds 0 up, 1 right, 2 down or 3 left, which matches directionTo, getBlockedDirs and
     * the dirMask bits used in state 2.
     */
    int facing, flags, flags2;
    /**
     * stepCount runs up to timerLimit in states 13 and 18. A maxHealth of -1 makes takeDamage
     * refuse all damage. delay is the attack cooldown in ticks, set to 9 times enemyTable column
     * 7.
     */
    int timerLimit, counter, maxHealth, stepCount, delay;
    /**
     * velX, velY and velZ are per-tick velocities in 1/256 pixel. startX and startY are the home
     * point that state 24 walks back to. moveRange is the distance left in the current patrol
     * step, and blockedDirs is the mask from getBlockedDirs.
     */
    int velX, velY, startX, startY, moveRange, zOrder, blockedDirs, velZ, stateTimer;

    /**
     * Only the entity id is set here; place, loadData or spawn must run before the object is
     * updated or painted.
     */
    Creature(final int ent) {
        entityId = ent;
    }

    public final void activate() {
        clearState();
    }

    /**
     * stop clears the active bit 3, so update and paint skip the object afterwards. Animation
     * bytes are kept for anim sets 0 to 2 unless releaseSprite asks for them to be dropped.
     */
    public final void dispose(final boolean releaseSprite) {
        stop();
        setSpeed(0);
        if (releaseSprite || animSet >= 3) {
            animBytes = null;
        }
    }

    public final void reset() {
        // kind and both flag words are zeroed so a recycled object carries no behaviour bits from
        // its previous type.
        super.reset();
        kind = 0;
        flags = flags2 = 0;
    }

    public final void loadData(final int[] args) {
        // args layout is x, y, kind, typeId, variant. The position is also stored as the home
        // point used by state 24.
        startX = posX = args[0];
        startY = posY = args[1];
        kind = (byte) args[2];
        typeId = args[3];
        variant = args[4];

        // status is overwritten rather than OR-ed, so bits left from an earlier life, such as the
        // defeated bit 17, are cleared.
        status = 33554441;

        // Untracked objects get status bit 9 and slot -1. defeat and triggerEffects test bit 9
        // before touching GameScreen.spawnFlags or markDefeated, so slot -1 is never used as an
        // index.
        if (variant == -1) {
            status |= 1 << 9;
            slot = -1;
        }

        flags = flags2 = 0;
        offsetX = offsetY = 0;

        switch (kind) {
            case 3:
                // pickupTable rows are five shorts: column 0 is the anim set, 1 the start frame id
                // read by chooseAction, and 2 the collide bits.
                animSet = GameScreen.pickupTable[typeId * 5 + 0];
                flags = GameScreen.itemInfo[typeId * 2 + 0];
                flags2 = GameScreen.itemInfo[typeId * 2 + 1];

                Entity.setCollideBits(this, 63, GameScreen.pickupTable[typeId * 5 + 2]);
                dirBase = 0;
                break;

            case 1:
            case 2: {
                // enemyTable rows are 16 shorts. The columns read in this class are 0 anim set, 1
                // frame base, 2 sight radius, 3 reach radius, 4 speed, 5 hits before knockback, 6
                // health/10, 7 delay/9, 8 collide bits, 9 follow-up or minion type, 10 knockback
                // lift.
                animSet = GameScreen.enemyTable[typeId * 16 + 0];
                // For example, a table value of 3 gives a cooldown of 27 ticks.
                delay = GameScreen.enemyTable[typeId * 16 + 7] * 9;
                // Table frame ids are stored relative to frameTable index 9, the same +9 that
                // chooseAction and spawn add.
                frameBase = GameScreen.enemyTable[typeId * 16 + 1] + 9;

                // npcInfo rows hold four ints: defense, attack (read by getDefense and
                // attackDamage), then flags2 and flags.
                flags = GameScreen.npcInfo[typeId * 4 + 3];
                flags2 = GameScreen.npcInfo[typeId * 4 + 2];
                if ((flags2 & 0x80000) != 0) {
                    status |= 1 << 24;
                }

                Entity.setCollideBits(this, 63, GameScreen.enemyTable[typeId * 16 + 8]);

                // In level types 16 and 19 flags bit 29 is removed. That bit otherwise lets
                // tryAttack cap summons at two and makes a finished summon set status bit 16.
                int levelType = GameScreen.levelType(GameScreen.levelAt(28));
                if ((levelType == 19 || levelType == 16) && (flags & (1 << 29)) != 0) {
                    flags &= ~(1 << 29);
                }

                //type 2 creatures cannot be damaged
                maxHealth = (kind == 2) ? -1 : (10 * GameScreen.enemyTable[typeId * 16 + 6]);

                // Only enemy-table creatures lose status bit 2 here; state 20 sets it again for
                // the dying phase.
                status &= ~4;
            }
            break;
        }

        // flags2 bit 21 selects the scripted walk in update. Clearing status bit 25 keeps state 24
        // and chooseAction from treating the creature as already settled.
        if ((flags2 & (1 << 21)) != 0) {
            status &= ~(1 << 25);
        }

        // For pickups maxHealth is not assigned in this method, so health takes whatever value the
        // field already holds.
        health = maxHealth;
        // Objects start facing down with animIndex 2.
        facing = 2;
        animIndex = 0x2;
    }

    public final void stop() {
        // Clearing state and collide bits as well as the active bit leaves nothing for hitPlayer
        // or other collision code to find.
        status &= ~(1 << 3);
        state = 0;
        Entity.setCollideBits(this, 63, 0);
    }

    public final void triggerEffects(final boolean dropAll, final boolean withSpark) {
        // Tracked objects report their removal so the spawn system can record it; untracked ones
        // (bit 9) skip this.
        if ((status & (1 << 9)) == 0) {
            GameScreen.markDefeated(this);
        }

        // Colliding objects block the tiles under their body box with markRegion value 1 in
        // chooseAction. Writing 0 over the same rectangle frees those tiles.
        if ((collideFlags & (1 << 4)) != 0) {
            TileMap2.markRegion(TileMap2.activeMap, posX + bounds[0], posY + bounds[1], posX + bounds[2], posY + bounds[3], (byte) 0);  //decollide drawn item
        }

        //draw spark when removed from tile
        if (withSpark && (flags & (1 << 1)) == 0 && (flags2 & (1 << 1)) == 0) {
            // The spark is skipped for objects with flags or flags2 bit 1.
            GameScreen.spawnNpc(posX, posY, 3, -1, 0, -1);
        }

        // With dropAll, four effects are added at the origin pixel (i from 0 to 3). The object is
        // then reused through spawn as an effect of kind 14 or 7 instead of being stopped, which
        // is why both branches return before stop.
        if (dropAll) {
            for (int i = 0; i < 4; i++) {
                GameScreen.addEffect(0, posX + originX >> 8, posY + originY >> 8, i, 0, 0, 3);
            }
            if ((flags & (1 << 20)) != 0) {
                spawn(14, posX, posY, -1, 0, 0);
                return;
            }
            spawn(7, posX, posY, -1, 0, 0);
            return;
        }
        stop();
    }

    public final void chooseAction() {
        // Timers and the pushed bit 4 are reset so that each state chosen below starts clean.
        actionTimer = 0;
        state = 0;
        status &= ~(1 << 4);

        switch (kind) {
            case 3: {
                // Pickups only start their animation when the table gives a frame id; -1 leaves
                // them on the current frame.
                short frameId = GameScreen.pickupTable[typeId * 5 + 1];
                if (frameId != -1) {
                    status &= ~(1 << 2);

                    startAnim(GameScreen.frameTable[frameId + 9]);
                }
            }
            break;

            case 1:
            case 2: {
                // Status bit 17 marks a defeated creature. Such a creature goes back through
                // defeat instead of choosing a new behaviour.
                if ((status & (1 << 17)) == 0) {
                    // Bit 13 is set by the knockback in takeDamage. After landing, the creature
                    // rests in state 14 with no vertical speed until its stateTimer runs out.
                    if ((status & (1 << 13)) != 0) {
                        status &= ~(1 << 13);
                        state = 14;
                        velZ = 0;

                    } else if ((flags & (1 << 2)) != 0 && (posX != TileMap2.snapX(TileMap2.activeMap, posX) || posY != TileMap2.snapY(TileMap2.activeMap, posY))) {
                        //snap to the actual tile
                        state = 19;
                        // Grid-bound movers (flags bit 2) that are off their cell slide back over
                        // four ticks in state 19. For example, posX 0x1340 with a snap of 0x1300
                        // gives dx 0x10; four subtractions reach 0x1300, and then state 19 snaps
                        // exactly.
                        dx = posX - TileMap2.snapX(TileMap2.activeMap, posX) >> 2;
                        dy = posY - TileMap2.snapY(TileMap2.activeMap, posY) >> 2;
                        counter = 4;

                    } else if ((flags & (1 << 2)) != 0 && (status & (1 << 14)) != 0) {
                        // A walk step (state 2) starts only when update set bit 14 after an idle
                        // phase without the player in reach. Speed is (column 4 minus 1) pixels
                        // per tick, plus one pixel while chasing (bit 5).
                        state = 2;
                        dx = dy = GameScreen.enemyTable[typeId * 16 + 4] - 1 << 8;

                        if ((status & (1 << 5)) != 0) {
                            dx += 0x100;
                            dy += 0x100;
                        }

                        // The low byte of a random int chooses one of four direction rows of
                        // GameScreen.extraBytes (rand % 4 * 4) and also acts as the seed for the
                        // order of tries.
                        int rand = GameCore.random.nextInt() & 0xff;
                        pickDirection(rand % 4 * 4, rand, facing);

                        // Bit 14 is a one-shot request; clearing it means the next idle phase must
                        // set it again.
                        status &= ~(1 << 14);

                    } else {
                        // Idle waits a random time between delay and delay+16 ticks. counter sets
                        // how many walk steps follow before the next idle.
                        state = 1;
                        actionTimer = TileMap2.random(delay, delay + 16);
                        counter = TileMap2.random(2, 6);
                    }

                    updateFrame();
                } else {
                    defeat();
                }

                // flags2 bit 9 with status bit 25 keeps a creature that has settled at home in the
                // resting state 14, overriding the choice above.
                if ((flags2 & (1 << 9)) != 0 && (status & (1 << 25)) != 0) {
                    state = 14;
                }
            }
            break;
        }

        // While alive, a colliding creature marks its body rectangle as occupied; triggerEffects
        // and tryStep clear the mark again.
        if ((collideFlags & (1 << 4)) != 0 && (status & (1 << 17)) == 0) {
            TileMap2.markRegion(TileMap2.activeMap, posX + bounds[0], posY + bounds[1], posX + bounds[2], posY + bounds[3], (byte) 1);
        }
    }

    public final void spawn(final int kind, final int posX, final int posY, final int z, final int index, final int event) {
        // spawn turns this object into an effect. typeId -1 and frameBase 0 keep enemy-table
        // lookups from applying to it.
        this.animSet = -1;
        this.posX = posX;
        this.posY = posY;

        this.typeId = -1;
        this.frameBase = 0;

        // status is replaced by a small fixed set that includes the active bit 3; the kind field
        // itself is not changed here.
        status = 9;
        stateTimer = 0;
        flags = flags2 = 0;

        short normFrame;
        boolean projectile;

        //load anim based on what we want to spawn
        switch (kind) {
            // Kind 4 picks its frame from frameTable entries at 47+index+9. It uses the small
            // projectile hitbox only when the hero's animIndex is 3.
            case 4:
                state = 7;
                animSet = 2;
                normFrame = GameScreen.frameTable[47 + index + 9];
                projectile = GameScreen.hero.animIndex == 3;
                break;
            case 14:
                state = 8;
                animSet = 2;
                normFrame = 167;
                projectile = false;
                break;
            default:
                // Any other kind, including 7 from triggerEffects, becomes an untracked (bit 9)
                // state 8 effect with frame 0, which is removed when its animation ends.
                state = 8;
                status |= 1 << 9;
                animSet = 2;
                normFrame = 0;
                projectile = false;
                break;
        }

        GameScreen.assignAnim(kind, entityId, GameScreen.animIds[animSet]);
        Entity.setCollideBits(this, 63, 0);

        setSpeed(-1 << 16);

        if ((status & (1 << 11)) != 0) {
            updateFrame();
        } else {
            setHitbox(projectile ? (byte) 8 : (byte) 0, projectile ? (byte) 2 : (byte) 0);
            status &= ~4;
            startAnim(normFrame);
        }

        // A z of -1 asks the map for the depth at the current row; any other value is used as
        // given.
        this.zOrder = (z == -1) ? TileMap2.depthAt(TileMap2.activeMap, this.posY >> 8) : z;
    }

    //parse obj data to pos, type, stats, anim and state
    public final boolean place(final int startX, final int startY, final int kind, final int typeId, final int variant) {
        // Clearing stateTimer first keeps a stun or hold from a previous object out of the new
        // one.
        stateTimer = 0;

        // The five values go through the shared GameScreen.playerParams array so loadData reads
        // the same record layout as its other callers; that array is overwritten on each call.
        GameScreen.playerParams[0] = startX;
        GameScreen.playerParams[1] = startY;
        GameScreen.playerParams[2] = kind;
        GameScreen.playerParams[3] = typeId;
        GameScreen.playerParams[4] = variant;

        loadData(GameScreen.playerParams);
        // The field kind (set by loadData), not the parameter, chooses the animation, and animSet
        // must have been loaded first.
        GameScreen.assignAnim(this.kind, entityId, GameScreen.animIds[this.animSet]);

        chooseAction();

        // flags2 bit 6 pins the draw order to 1028 instead of the depth of the current row.
        zOrder = ((flags2 & (1 << 6)) != 0) ? 1028 : TileMap2.depthAt(TileMap2.activeMap, this.posY >> 8);

        return true;
    }

    public final void defeat() {
        // Tracked creatures set bit 4 in their spawn slot's flags to record the defeat.
        if ((status & (1 << 9)) == 0) {
            GameScreen.spawnFlags[slot] |= (1 << 4);
        }

        // The body gets an upward kick (positive velZ lowers altitude in applyGravity) and a
        // sideways speed of 3072 (12 px per tick) in the hero's facing direction. States 20 and 18
        // use these to fling it.
        velZ += 0x500;
        Entity.setCollideBits(this, 63, 0);

        velX = (GameScreen.hero.direction == 1) ? 3072 : -3072;

        //save dead foe stats
        if (maxHealth >= GameScreen.bossBar[3] || (flags & (1 << 1)) != 0) {
            // The boss bar is retired when this creature's health pool is at least as large as the
            // one on display, or when it owns the bar through flags bit 1.
            GameScreen.levelFlags |= (1 << 1);
            GameScreen.bossBar[3] = (short) 0;
        }

        if ((flags & (1 << 1)) != 0) {
            // The hero's motion is stopped. The save counter at index 131 grows at most once while
            // hudFlags bit 0x4000 stays set, and never for type 8 or when save flag 74 bit 0 is
            // set.
            GameScreen.hero.dx = 0;
            GameScreen.hero.dy = 0;

            GameScreen.hero.status &= ~(1 << 8);

            if (typeId != 8 && (GameScreen.saveData[74] & 0x1) == 0 && (GameScreen.hudFlags & 0x4000) == 0) {
                GameScreen.hudFlags |= 0x4000;
                GameScreen.saveData[131]++;
            }
        }

        // Clearing the knockback bit 13 keeps chooseAction from sending a dying creature back to
        // state 14.
        status &= ~((1 << 18) | (1 << 13) | (1 << 10));

        counter = 0;

        GameScreen.flashColor = 0xffffff;

        GameScreen.levelFlags |= 1 << 26;
        // Bit 17 makes chooseAction, update and applyGravity treat the creature as defeated from
        // now on; state 20 runs the death sequence.
        status |= 1 << 17;

        state = 20;

        updateFrame();
    }

    public final boolean takeDamage(int damage, boolean canPush, int push) {
        // The shared random generator is advanced even when the hit is refused, so hits change
        // later random draws.
        GameCore.nextRandom();

        // A maxHealth of -1 (kind 2) makes the creature immune; this is the only case that returns
        // false.
        if (maxHealth == -1) {
            return false;
        }

        status &= ~(1 << 25);

        //cap max damage
        if (damage > (maxHealth >> 2)) {
            // A single hit takes at most a quarter of maxHealth, so a kill needs at least four
            // hits. For example, maxHealth 200 caps each hit at 50.
            damage = maxHealth >> 2;
        }

        // flags2 bit 2 ignores the damage but still runs the reactions below.
        if ((flags2 & (1 << 2)) == 0) {
            health -= damage;
        }

        //cap hp to min/max
        if (health < 0) {
            // The clamp keeps health within 0 to maxHealth before it is copied into the boss bar.
            health = 0;
        } else if (health > maxHealth) {
            health = maxHealth;
        }

        // The bar is taken over by creatures with flags bit 1 unless status bit 10 is set. Without
        // flags2 bit 2 and levelFlags bit 10, any creature whose pool is at least as large as the
        // current bar takes it over too.
        if (((flags & (1 << 1)) != 0 && (status & (1 << 10)) == 0) || (maxHealth >= GameScreen.bossBar[3] && (flags2 & (1 << 2)) == 0 && (GameScreen.levelFlags & (1 << 10)) == 0)) {
            GameScreen.levelFlags |= (1 << 1);
            GameScreen.bossBar[0] = (short) entityId;
            GameScreen.bossBar[1] = (short) frameBase;
            GameScreen.bossBar[2] = (short) health;
            GameScreen.bossBar[3] = (short) maxHealth;
        }

        // The hero's companion is never defeated here, even at zero health.
        if (health <= 0 && this != GameScreen.hero.companion) {
            defeat();
        } else if ((flags & (1 << 16)) != 0) {
            // (state >> 2) & 3 is zero for states 0 to 3 and 16 to 19. For example, state 2 allows
            // the step, while states 4 and 12 do not.
            if ((state >> 2 & 0x3) == 0) {
                tryStep(GameScreen.hero.animIndex);
            }
        } else if (this.stepCount >= GameScreen.enemyTable[typeId * 16 + 5] && (flags2 & (1 << 9)) == 0 && (flags2 & (1 << 19)) == 0) {
            // After enough hits (column 5) the creature is knocked back: state 11 with a 27-tick
            // stun and lift from column 10. Bit 13 makes chooseAction rest in state 14 after
            // landing.
            stateTimer = 27;
            state = 11;
            status |= 1 << 13;
            status &= ~(1 << 20);
            updateFrame();

            velZ = GameScreen.enemyTable[typeId * 16 + 10] << 8;
            stepCount = 0;
        } else if (canPush && (flags & (1 << 3)) != 0 && (status & (1 << 4)) == 0) {
            // Pushable creatures (flags bit 3) slide away from the hero at the given speed. Bit 4
            // blocks another push until moveHorizontal stops the slide and chooseAction clears it.
            status |= 1 << 4;

            velX = (GameScreen.hero.direction == 1) ? push : -push;
        }

        return true;
    }

    private void tryStep(final int step) {
        // Velocities are zeroed before the test, so the second markRegion uses the same rectangle
        // as the first.
        velY = velX = 0;

        // State 12 starts only when PlayerSprite.isClear accepts the step; updateFrame runs either
        // way so the frame matches the state.
        if (PlayerSprite.isClear(step, posX, posY)) {
            TileMap2.markRegion(TileMap2.activeMap, posX + bounds[0], posY + bounds[1], posX + bounds[2], posY + bounds[3], (byte) 0);
            TileMap2.markRegion(TileMap2.activeMap, posX + velX + bounds[0], posY + velY + bounds[1], posX + velX + bounds[2], posY + velY + bounds[3], (byte) 1);

            state = 12;
            counter = 4;

            velX >>= 2;
            velY >>= 2;
        }

        updateFrame();
    }

    public final void startCollect() {
        // Collision is turned off so the collected object cannot hit anything on its way. dx is
        // the starting speed that state 10 raises by 1024 each tick.
        Entity.setCollideBits(this, 63, 0);
        dx = 1536;

        state = 10;
    }

	//toggle jump flag depending on state and altitude
	public final void updateJumpFlag() {
		// The lift branch at the bottom runs for states 3, 14, and 4 with status bit 10 set.
		// States 1, 2, 5, 19 and 24 update the airborne bit 27 from altitude, and every other
		// state leaves everything unchanged.
		if (state != 3 && state != 14 && !(state == 4 && (status & (1 << 10)) == 0)) {
			if (state != 1 && state != 2 && state != 19 && state != 24 && state != 5) {
				return;
			}
			// framePoint(1) is read with its low 16 bits as a signed pixel height. Above that
			// height, bit 27 blocks tryAttack, and altitude drops by half the speed column in
			// pixels.
			if (altitude > (short) framePoint(1) << 8) {
				status |= 1 << 27;
				altitude -= GameScreen.enemyTable[typeId * 16 + 4] >> 1 << 8;
				return;
			}
			status &= ~(1 << 27);
			return;
		}

		// velZ is set to minus the speed column in 1/256 pixel before gravity runs, and bit 27 is
		// set so tryAttack is refused.
		velZ = -GameScreen.enemyTable[typeId * 16 + 4] << 8;
		applyGravity();
		status |= 1 << 27;
	}

    public final int update() {
        boolean reachedX = false;
        boolean reachedY = false;
        int rand = GameCore.random.nextInt() & 0xff;

        // The random draw above runs before this check, so inactive objects still use up a value.
        // Objects without bit 3, or with bit 1, are not updated at all.
        if ((status & (1 << 3)) == 0 || (status & (1 << 1)) != 0) {
            return 0;
        }

        if (kind == 1) {
            // A second box (bounds 8 to 11, used when bounds[8] differs from bounds[10]) with
            // flags bit 23 deals contact damage of power 5 each tick.
            if ((flags & (1 << 23)) != 0 && bounds[8] != bounds[10]) {
                hitPlayer(5);
            }

            // flags2 bit 0 freezes the creature: nothing below runs for it.
            if ((flags2 & (1 << 0)) != 0) {
                return 0;
            }

            // The particle emitter follows the point at bounds 12 and 13 and turns by 8 each tick
            // modulo 256, with a light shake every ninth tick.
            if ((flags2 & (1 << 24)) != 0 && (GameScreen.levelEffects & (1 << 13)) != 0) {
                GameScreen.particles[2] = posX + bounds[12];
                GameScreen.particles[3] = posY + bounds[13];
                GameScreen.particles[4] = (GameScreen.particles[4] + 8) % 256;

                if (GameScreen.tick % 9 == 0) {
                    GameScreen.shake(false, true, 5);
                }
            }

            // Creatures with flags2 bit 23 or flags bit 1 shake the screen on animation trigger
            // frames, but only when not stunned.
            if (stateTimer == 0 && ((flags2 & (1 << 23)) != 0 || (flags & (1 << 1)) != 0)) {
                if (Entity.frameTriggered(this)) {
                    GameScreen.shake(true, true, 4);
                }
            }

            // flags2 bit 28 cuts any stun outside knockback states 11 and 14 to a single tick.
            if ((flags2 & (1 << 28)) != 0 && stateTimer > 1 && state != 11 && state != 14) {
                stateTimer = 1;
            }

            //destroy obj
            if ((flags & (1 << 19)) != 0 && Entity.animEnded(this)) {
                // Self-destroying creatures (flags bit 19) react when their animation ends. They
                // either re-place themselves as the follow-up type from column 9, turn into effect
                // 14, or are removed.
                stateTimer = 0;

                if (GameScreen.enemyTable[typeId * 16 + 9] != -1) {
                    place(posX, posY, 1, GameScreen.enemyTable[typeId * 16 + 9], variant);
                } else if ((flags & (1 << 20)) != 0) {
                    spawn(14, posX, posY, -1, 0, 0);
                } else {
                    triggerEffects(false, false);
                }
            }

            if ((status & (1 << 17)) == 0) {
                // While GameScreen.state is 22 a living creature holds its last frame and does
                // nothing else.
                if (GameScreen.state == 22) {
                    Entity.holdLastFrame(this);
                    return 0;
                }

                // Creatures with flags bit 1 refresh the boss bar every tick so it follows their
                // current health.
                if ((flags & (1 << 1)) != 0) {
                    GameScreen.levelFlags |= (1 << 1);
                    GameScreen.bossBar[0] = (short) entityId;
                    GameScreen.bossBar[1] = (short) frameBase;
                    GameScreen.bossBar[2] = (short) health;
                    GameScreen.bossBar[3] = (short) maxHealth;
                }

                //return to orig position
                if ((flags2 & (1 << 11)) != 0 && state != 11 && state != 14 && (status & (1 << 25)) == 0 && state != 24 && state != 19) {
                    // flags2 bit 11 sends the creature home (state 24) unless it is knocked back,
                    // resting, snapping, already going home, or marked settled by bit 25.
                    state = 24;
                }

                //scripted steady walk
                if ((flags2 & (1 << 21)) != 0 && state != 24 && GameScreen.state != 22) {
                    // flags2 bit 12 pins x to the right edge of the view window minus half the
                    // width. For example, window x 100, window width 160 and creature width 32
                    // give (100+160-16) << 8.
                    if ((flags2 & (1 << 12)) != 0) {
                        posX = TileMap2.sysMapInfo[22 * TileMap2.activeMap + 10] + TileMap2.sysMapInfo[22 * TileMap2.activeMap + 12] - (width >> 1) << 8;
                    } else if (stateTimer <= 0) {
                        // Otherwise the creature advances by its speed column in pixels per tick
                        // once stateTimer is spent. If it passes the hero's x while hero status
                        // bit 20 is clear, the hero dies.
                        posX += GameScreen.enemyTable[typeId * 16 + 4] << 8;

                        if (posX > GameScreen.hero.posX && (GameScreen.hero.status & (1 << 20)) == 0) {
                            GameScreen.hero.die();
                        }

                        return 0;
                    } else {
                        stateTimer--;
                        return 0;
                    }
                }

                // Resting (state 14) counts down stateTimer, then clears the knockback bit 13 and
                // chooses again.
                if (state == 14) {
                    if (stateTimer > 0) {
                        stateTimer--;
                    } else {
                        status &= ~(1 << 13);
                        chooseAction();
                    }
                } else if (state == 11) {
                    Entity.tickAnim(this);
                } else if ((flags & (1 << 16)) == 0 && state != 11) {
                    // Airborne creatures (status bits 20 or 21) switch to the hurt frame, state 3,
                    // when the type has one (frame column 2 is not -1).
                    if (((status & (1 << 21)) != 0 || (status & (1 << 20)) != 0) && GameScreen.frameTable[frameBase + 2] != -1 && state != 3) {
                        state = 3;
                        updateFrame();
                        Entity.holdLastFrame(this);
                    }

                    if ((status & (1 << 21)) != 0) {
                        // On landing from a fall (bit 21) the creature hits the player with power
                        // 6 and bounces back with a quarter of its speed. Bit 20 then marks the
                        // bounce.
                        if (applyGravity()) {
                            hitPlayer(6);

                            // The bounce reverses and quarters velZ: for example, -2048 becomes
                            // 512.
                            velZ = -velZ >> 2;

                            status |= 1 << 20;
                            status &= ~(1 << 21);
                        }
                    } else if ((status & (1 << 20)) == 0 && ((status & (1 << 26)) == 0 || state == 20)) {
                        // A positive stateTimer is a stun capped at 24 ticks. Each tick it toggles
                        // the turn wobble unless flags bit 27 is set, and holds the frame unless
                        // flags2 bit 27 is set.
                        if (stateTimer > 0) {
                            if (stateTimer > 24) {
                                stateTimer = 24;
                            }

                            if (GameScreen.frameTable[frameBase + 2] != -1 && state != 3 && state != 22) {
                                state = 3;
                                updateFrame();
                            }

                            if ((flags & (1 << 27)) == 0) {
                                toggleTurn();

                                if ((flags2 & (1 << 27)) == 0) {
                                    Entity.holdLastFrame(this);
                                }
                            }

                            stateTimer--;
                        } else {
                            // flags2 bit 15 creatures update their lift state while not stunned.
                            if ((flags2 & (1 << 15)) != 0) {
                                updateJumpFlag();
                            }

                            // Resetting turnRate undoes the wobble offset left by toggleTurn.
                            turnRate = 0;

                            // stepCount, which takeDamage compares with column 5, is cleared while
                            // the hero is not in state 15.
                            if (GameScreen.hero.state != 15) {
                                stepCount = 0;
                            }

                            // A negative stateTimer counts up toward zero and advances the
                            // animation once per tick.
                            if (stateTimer < 0) {
                                stateTimer++;
                                Entity.tickAnim(this);
                            }
                        }
                    } else if (applyGravity()) {
                        // A bounce (bit 20) ends on the next landing. Until then the creature
                        // wobbles like a stunned one.
                        status &= ~(1 << 20);
                    } else if ((flags & (1 << 27)) == 0) {
                        toggleTurn();

                        if ((flags2 & (1 << 27)) == 0) {
                            Entity.holdLastFrame(this);
                        }
                    }

                    // The animation only advances outside state 13 while no stun is active.
                    if (state != 13 && stateTimer == 0) {
                        Entity.tickAnim(this);
                    }

                    // Pushed creatures slide by velX; once moveHorizontal reports the slide has
                    // stopped, chooseAction clears the pushed bit.
                    if ((status & (1 << 4)) != 0 && moveHorizontal()) {
                        chooseAction();
                    }
                }
            }
        }

        switch (state) {
            case 3:
            case 22:
                // Hurt and state-22 frames end when the stun runs out, unless the creature is
                // still sliding from a push.
                if (stateTimer <= 0 && (status & (1 << 4)) == 0) {
                    chooseAction();
                }
                break;

            case 4:
                // A melee attack (state 4) ends only when its animation is done and the creature
                // is back on the ground.
                if (Entity.animEnded(this) && altitude == 0) {
                    chooseAction();
                }
                break;

            case 6:
                if (Entity.animEnded(this)) {
                    // When a summon animation ends, levelFlags bit 18 is set or cleared to match
                    // this creature's flags bit 1. flags bit 29 then sets status bit 16, which
                    // stops tryAttack from choosing another summon.
                    GameScreen.levelFlags = (flags & (1 << 1)) != 0 ? (GameScreen.levelFlags | (1 << 18)) : (GameScreen.levelFlags & ~(1 << 18));

                    if ((flags & (1 << 29)) != 0) {
                        status |= 1 << 16;
                    }

                    chooseAction();
                    break;
                }
                // Minions appear on the animation's trigger frame, and only when not stunned
                // unless flags bit 27 is set.
                if (Entity.frameTriggered(this) && (stateTimer == 0 || (flags & (1 << 27)) != 0)) {
                    spawnMinions();
                }
                break;

            case 7:
                // Effect kind 4 ends by stopping; it returns early so the enemy-table code below
                // never runs for it.
                if (Entity.animEnded(this)) {
                    stop();
                }
                return 0;

            case 8:
                // This reads the field kind, which spawn does not change.
                if (kind == 14) {
                    hitPlayer(4);
                }
                if (Entity.animEnded(this)) {
                    // Effects of state 8 remove themselves through triggerEffects when their
                    // animation ends.
                    triggerEffects(false, false);
                }
                break;

            case 10: {
                // The target is the view origin from sysMapInfo columns 10 and 11, converted to
                // 1/256 pixel. Each tick the allowed speed grows by 1024.
                int targetX = TileMap2.sysMapInfo[22 * TileMap2.activeMap + 10] << 8;
                int targetY = TileMap2.sysMapInfo[22 * TileMap2.activeMap + 11] << 8;
                dx += 1024;
                // Reaching the target, or leaving the map, clears levelFlags bit 0x800000 and
                // stops the object.
                if (moveToward(targetX, targetY, dx)) {
                    GameScreen.levelFlags &= ~0x800000;
                    stop();
                }
                // The fixed draw order 1028 is the same value place gives to flags2 bit 6
                // creatures.
                zOrder = 1028;
                return 0;
            }

            case 11:
                // Knockback flight (state 11) lasts until applyGravity reports ground.
                // chooseAction then sees bit 13 and settles in state 14.
                if (applyGravity()) {
                    state = 14;
                    chooseAction();
                    break;
                }
                moveHorizontal();
                break;

            case 12:
                // Only velX is added here; the step lasts counter ticks (four from tryStep), and
                // then the creature chooses again.
                posX += velX;
                counter--;
                if (counter <= 0) {
                    counter = 0;
                    velY = 0;
                    velX = 0;
                    chooseAction();
                }

                zOrder = TileMap2.depthAt(TileMap2.activeMap, posY >> 8);
                return 0;

            case 13:
                // State 13 is the finish of a flags bit 1 death, with a limit of 27. stepCount
                // starts at 1, so 26 blinking ticks pass before it resets the level flags and sets
                // GameScreen.state to 1.
                if (stepCount >= timerLimit) {
                    GameScreen.onNpcHit(-1, this);

                    GameScreen.levelFlags &= ~(1 << 8);
                    GameScreen.hero.status &= ~(1 << 1);
                    GameScreen.levelFlags |= 1 << 11;

                    GameScreen.state = 1;
                    break;
                }
                //fall through

            case 18:
                // Status bit 0 flips every tick; paintShadow reads it for flags bit 17 creatures.
                status ^= 1;
                // In state 18 the limit is 6, so five ticks of onHit at the body centre pass
                // before the creature is removed.
                if (stepCount >= timerLimit) {
                    GameScreen.onNpcHit(-1, this);
                    triggerEffects(false, false);
                } else {
                    // The last argument tells onHit whether this is the state-13 sequence.
                    GameScreen.onHit(
                            posX + (bounds[0] + bounds[2] >> 1),
                            posY + (bounds[1] + bounds[3] >> 1),
                            width,
                            height,
                            true,
                            state == 13
                    );
                }

                stepCount++;
                return 0;

            case 19:
                // dx and dy hold a quarter of the offset measured by chooseAction; after counter
                // ticks the position is snapped exactly.
                posX -= dx;
                posY -= dy;
                counter--;

                if (counter <= 0) {
                    posX = TileMap2.snapX(TileMap2.activeMap, posX);
                    posY = TileMap2.snapY(TileMap2.activeMap, posY);
                    chooseAction();
                }
                break;

            case 20: {
                // The dying creature keeps the transform for its current direction, and bits 1 and
                // 2 of status are cleared.
                transform = (byte) GameScreen.frameTable[0 + getDirection()];

                stateTimer = 0;

                status &= ~6;

                // Creatures with flags bit 1 run the level-ending sequence instead of falling.
                if ((flags & (1 << 1)) != 0) {
                    // If hero status bit 14 is set, the hero swaps back before the sequence
                    // starts.
                    if ((GameScreen.hero.status & (1 << 14)) != 0) {
                        GameScreen.hero.swapToPartner(true);
                    }

                    //kill other enemies
                    if ((GameScreen.levelFlags & (1 << 8)) == 0 && (flags & (1 << 1)) != 0) {
                        // levelFlags bit 8 makes this sweep run once. It relies on entries 1 to 16
                        // of GameScreen.entities being Creature objects, since the cast would
                        // throw otherwise.
                        for (int idx = 0; idx < 16; idx++) {
                            final Creature other = (Creature) GameScreen.entities[1 + idx];

                            // Only other active objects of kind 1, 10 or 11 are defeated.
                            if (other == this
                                    || (other.status & (1 << 3)) == 0
                                    || (other.kind != 1 && other.kind != 10 && other.kind != 11)) {
                                continue;
                            }

                            GameScreen.onNpcHit(-1, null);
                            other.defeat();
                        }
                    }

                    GameScreen.levelFlags |= 1 << 8;
                    GameScreen.hero.status |= 1 << 1;

                    Entity.setCollideBits(this, 63, 0);

                    // stepCount 1 with limit 27 gives state 13 its 26 blinking ticks; status bit 2
                    // is set for the whole sequence.
                    state = 13;
                    actionTimer = 0;
                    stepCount = 1;
                    timerLimit = 27;

                    status |= 1 << 2;
                    break;
                }

                // Creatures without flags bit 18 that are not already in a fall or bounce are
                // flung: they slide with the velX from defeat and rise and fall under
                // applyGravity.
                if ((flags & (1 << 18)) == 0 && (status & (1 << 20)) == 0 && (status & (1 << 21)) == 0) {
                    // A trail effect is added every other tick at the creature's drawn position,
                    // with altitude included.
                    if ((GameScreen.tick & 1) == 0) {
                        GameScreen.addEffect(0,
                                posX + offsetX >> 8,
                                posY + offsetY + altitude >> 8,
                                0, 0, 0, 3);
                    }

                    moveHorizontal();

                    velY = 0;

                    GameScreen.onNpcHit(-1, this);

                    // On landing, triggerEffects with dropAll reuses this object as an effect, so
                    // the fling ends here.
                    if (applyGravity()) {
                        triggerEffects(true, true);
                    }
                    break;
                }

                // Otherwise the creature blinks for five ticks in state 18 after a lift of 704 <<
                // 2 = 2816.
                state = 18;
                actionTimer = 0;
                stepCount = 1;
                timerLimit = 6;

                status |= 1 << 2;
                velZ = 704 << 2;
                break;
            }

            case 21:
                // State 21 waits for stateTimer to reach zero; it then attacks if flags2 bit 5
                // allows it, or else chooses again.
                if (stateTimer == 0) {
                    turnRate = 0;

                    if ((flags2 & (1 << 5)) != 0) {
                        tryAttack(rand);
                    } else {
                        chooseAction();
                    }
                }
                return 0;

            case 24: {
                zOrder = TileMap2.depthAt(TileMap2.activeMap, posY >> 8);

                // The x target is the view's right edge minus half the width when flags2 bit 12
                // and levelEffects bit 12 are set outside GameScreen.state 22; otherwise it is the
                // home x.
                int distX = ((flags2 & (1 << 12)) != 0 && (GameScreen.levelEffects & (1 << 12)) != 0 && GameScreen.state != 22
                        ? TileMap2.sysMapInfo[22 * TileMap2.activeMap + 10] + TileMap2.sysMapInfo[22 * TileMap2.activeMap + 12] - (width >> 1) << 8 : startX) - posX;
                int distY = startY - posY;
                // The x speed is 2304 (9 px per tick) while levelEffects bit 12 is set, and 256
                // otherwise; y always moves 256 per tick.
                int speed = (GameScreen.levelEffects & (1 << 12)) != 0 ? 2304 : 256;

                // A quotient of zero means the target is within one step. For example, a distance
                // of 200 at speed 256 gives 0, so x snaps onto the target.
                if (distX / speed == 0) {
                    reachedX = true;
                    if ((flags2 & (1 << 12)) != 0) {
                        posX = TileMap2.sysMapInfo[22 * TileMap2.activeMap + 10] + TileMap2.sysMapInfo[22 * TileMap2.activeMap + 12] - (width >> 1) << 8;
                    } else {
                        posX = startX;
                    }
                } else {
                    posX += distX > 0 ? speed : -speed;
                }

                if (distY / 256 == 0) {
                    reachedY = true;
                    posY = startY;
                } else {
                    posY += distY > 0 ? 256 : -256;
                }

                // Arriving clears bit 24 and sets bit 25, which stops state 24 from being chosen
                // again. The creature then rests (flags2 bit 9) or idles.
                if (reachedX && reachedY) {
                    status &= ~(1 << 24);
                    status |= 1 << 25;
                    state = (flags2 & (1 << 9)) != 0 ? 14 : 1;
                    updateFrame();
                }
                return 0;
            }

            default:
                break;
        }

        if (kind == 1 || kind == 2) {
            // The direction transform is refreshed every tick except during attack and summon
            // states 4, 5 and 6, whose animations set their own.
            if (state != 6 && state != 4 && state != 5) {
                setAnim(dirMask, (byte) GameScreen.frameTable[dirBase + getDirection()]);
            }

            // The sight bit 7 and the reach bits 22 and 8 are rebuilt from scratch each tick.
            status &= ~((1 << 22) | (1 << 8) | (1 << 7));

            // Distances are in whole pixels. For example, with sight 40 a hero 30 px across and 20
            // px down gives 900+400=1300, which is below 1600, so the hero is seen.
            int distX = Math.abs((posX >> 8) - (GameScreen.hero.posX >> 8));
            int distY = Math.abs((posY >> 8) - (GameScreen.hero.posY >> 8));
            int distSq = distX * distX + distY * distY;

            //if it can see the player
            short sight = GameScreen.enemyTable[typeId * 16 + 2];
            if (distSq < sight * sight) {
                status |= (1 << 7);

                //rect dist check
                if (bounds[4] != bounds[6]) {
                    // A creature with a reach box (bounds 4 to 7, used when bounds[4] differs from
                    // bounds[6]) is in reach when that box overlaps the hero's body box. Otherwise
                    // the circle radius in column 3 is used.
                    if (GameScreen.hero.posX + GameScreen.hero.bounds[2] >= posX + bounds[4] &&
                            GameScreen.hero.posY + GameScreen.hero.bounds[3] >= posY + bounds[5] &&
                            GameScreen.hero.posX + GameScreen.hero.bounds[0] <= posX + bounds[6] &&
                            GameScreen.hero.posY + GameScreen.hero.bounds[1] <= posY + bounds[7]) {
                        status |= (1 << 22);
                        status |= (1 << 8);
                    }
                } else {
                    short reach = GameScreen.enemyTable[typeId * 16 + 3];
                    if (distSq < reach * reach) {
                        status |= (1 << 22);
                        status |= (1 << 8);
                    }
                }
            }

            //start chasing once the player is seen
            if ((status & (1 << 7)) != 0 && (status & (1 << 5)) == 0) {
                // The first sighting sets the chase bit 5, which nothing in this class clears. It
                // makes getDirection face the hero and pickDirection head for the hero.
                status |= 1 << 5;
                updateFrame();
            }

            if (delay < 0) {
                delay = 0;
            }

            // Only idle (1) and walking (2) states need per-tick decisions here.
            switch (state) {
                case 1:
                    // delay and actionTimer both count down while idle; the delay is clamped at
                    // zero above so it cannot fall further than -1.
                    delay--;
                    actionTimer--;
                    if (actionTimer <= 0) {
                        // An idle phase that ends without the player in reach sets bit 14, so
                        // chooseAction starts a walk step for grid movers.
                        if ((status & (1 << 22)) == 0) {
                            status |= 1 << 14;
                        }

                        chooseAction();
                    } else if (delay <= 0 && (status & (1 << 8)) != 0) {
                        tryAttack(rand);
                    }
                    break;

                case 2: {
                    if ((status & (1 << 4)) != 0) {
                        break;
                    }

                    int stepY = 0;
                    int stepX = 0;

                    // A stunned creature keeps walking state but moves zero distance.
                    dx = dy = stateTimer > 0 ? 0 : (GameScreen.enemyTable[typeId * 16 + 4] << 8);

                    // Only one vertical and one horizontal dirMask bit count: up wins over down
                    // and left over right.
                    if ((dirMask & 1) != 0) {
                        stepY = -dy;
                    } else if ((dirMask & (1 << 2)) != 0) {
                        stepY = dy;
                    }

                    if ((dirMask & (1 << 3)) != 0) {
                        stepX = -dx;
                    } else if ((dirMask & (1 << 1)) != 0) {
                        stepX = dx;
                    }

                    // moveRange starts at one cell height << 8 in pickDirection. For example, 16
                    // px cells at speed 2 give 4096 in steps of 512, so eight moves (16 px) happen
                    // before the ninth tick snaps.
                    moveRange -= dx;

                    if (moveRange >= 0) {
                        posX += stepX;
                        posY += stepY;

                        // The position is clamped to the map size in pixels from sysMapInfo
                        // columns 4 and 5.
                        if (posX < 0) {
                            posX = 0;
                        } else if (posX > (TileMap2.sysMapInfo[22 * TileMap2.activeMap + 4] << 8)) {
                            posX = (TileMap2.sysMapInfo[22 * TileMap2.activeMap + 4] << 8);
                        }

                        if (posY < 0) {
                            posY = 0;
                        } else if (posY > (TileMap2.sysMapInfo[22 * TileMap2.activeMap + 5] << 8)) {
                            posY = (TileMap2.sysMapInfo[22 * TileMap2.activeMap + 5] << 8);
                        }
                    } else {
                        posX = TileMap2.snapX(TileMap2.activeMap, posX);
                        posY = TileMap2.snapY(TileMap2.activeMap, posY);

                        moveRange = 0;

                        // At each cell boundary a creature in reach tries an attack; on success
                        // chooseAction resets it before the next direction is picked.
                        if ((status & (1 << 8)) != 0 && tryAttack(rand)) {
                            chooseAction();
                        }

                        // Only patrolling creatures use up steps; when counter runs out they idle
                        // for up to 16 ticks.
                        if ((status & (1 << 5)) == 0) {
                            counter--;

                            if (counter <= 0) {
                                counter = TileMap2.random(2, 6);
                                actionTimer = TileMap2.random(0, 16);
                                state = 1;
                            }
                        }

                        //pick new dir if still patrolling
                        if (state == 2) {
                            // The next patrol row is chosen from facing, so a creature tends to
                            // repeat its pattern.
                            pickDirection(facing * 4, rand, facing);
                        }
                    }

                    updateFrame();
                }
                break;
            }
        }

        // Depth is refreshed from the final row for every path that reaches here.
        zOrder = TileMap2.depthAt(TileMap2.activeMap, posY >> 8);

        return 0;
    }

    private boolean tryAttack(final int rand) {
        boolean autoAttack = false;
        final int freeSlot;
        int attk = 0;
        // The active-object limit for summons is 2 when levelFlags bit 10 and flags bit 29 are
        // both set, otherwise 6.
        int max = ((GameScreen.levelFlags & (1 << 10)) != 0 && (flags & (1 << 29)) != 0) ? 2 : 6;
        int shift = 0;
        int count = 0;

        // An airborne creature (bit 27, set by updateJumpFlag) cannot attack.
        if ((status & (1 << 27)) != 0) {
            return false;
        }

        freeSlot = GameScreen.hasFreeSlot() ? 1 : 0;

        // Summon candidacy needs flags bits 4 or 5, room for 6 (bit 5) or 1 more active object
        // under the limit, a free slot, and no status bit 16. It takes byte 0 with value 2 and
        // moves the next candidate to byte 1.
        if ((flags & 0x30) != 0 && GameScreen.countActive() + ((flags & (1 << 5)) != 0 ? 6 : 1) < max && freeSlot != 0 && (status & (1 << 16)) == 0) {
            attk = 2;
            shift += 8;
            count++;
        }

        // Melee candidacy (flags bit 10) adds value 1 in the next free byte.
        if ((flags & (1 << 10)) != 0) {
            attk |= 1 << shift;
            count++;
        }

        //if many attacks, randomly select
        if (count > 0) {
            // The random value picks one byte. For example, with both candidates attk is 0x102 and
            // count is 2, so rand 5 gives byte 1, which is melee.
            attk = (attk >> ((rand % count) << 3)) & 0xff;

            switch (attk) {
                case 1:
                    // Melee needs a frame in column 5 of the creature's frames, or it does not
                    // happen.
                    if (GameScreen.frameTable[frameBase + 5] != -1) {
                        state = 4;
                        autoAttack = true;
                    }
                    break;

                case 2:
                    // A summon needs a frame in column 6, and while levelFlags bit 10 is set fewer
                    // than two objects may be active.
                    if (GameScreen.frameTable[frameBase + 6] != -1
                            && ((GameScreen.levelFlags & (1 << 10)) == 0
                            || ((GameScreen.levelFlags & (1 << 10)) != 0 && GameScreen.countActive() < 2))) {
                        state = 6;
                        autoAttack = true;
                    }
                    break;

                default:
                    break;
            }
        }

        // Bit 23 forces updateFrame to restart the animation even if the frame id is unchanged,
        // and the cooldown is reloaded.
        if (autoAttack) {
            status |= 1 << 23;

            updateFrame();

            delay = 9 * GameScreen.enemyTable[typeId * 16 + 7];
        }

        return autoAttack;
    }

    private void spawnMinions() {
        short spawnType = GameScreen.enemyTable[typeId * 16 + 9];

        // Nothing spawns at six or more active objects, but the cooldown below is still reloaded.
        if (GameScreen.countActive() < 6) {
            // framePoint(1) packs a signed x in the high 16 bits and y in the low 16 bits, both in
            // pixels. When both are zero, the point at bounds 12 and 13 is used instead.
            int offset = framePoint(1);
            int x = offset >> 16 << 8;
            int y = (short) offset << 8;

            if (x == y && x == 0) {
                x = bounds[12];
                y = bounds[13];
            }

            x += posX;
            y += posY;

            //clamp to the map
            if (x < 0) {
                // The spawn point is kept inside the map, at most one pixel short of its size.
                x = 0;
            } else if (x >= TileMap2.sysMapInfo[22 * TileMap2.activeMap + 4] << 8) {
                x = TileMap2.sysMapInfo[22 * TileMap2.activeMap + 4] - 1 << 8;
            }

            if (y < 0) {
                y = 0;
            } else if (y >= TileMap2.sysMapInfo[22 * TileMap2.activeMap + 5] << 8) {
                y = TileMap2.sysMapInfo[22 * TileMap2.activeMap + 5] - 1 << 8;
            }

            // Up to six minions spawn until spawnNpc returns -1. With flags bit 4 the loop stops
            // after the first spawn, because that bit is tested after each call.
            for (int n = 0; n < 6 && GameScreen.spawnNpc(x, y, 1, -1, spawnType, -1) != -1 && (flags & (1 << 4)) == 0; n++) {
            }
        }

        delay = 9 * GameScreen.enemyTable[typeId * 16 + 7];
    }

    private int getDirection() {
        // A chasing creature faces the hero unless flags bits 12 or 28 are set or it is dying
        // (state 20). Bit 28 fixes the direction at 1 (right); otherwise facing is used.
        return (status & (1 << 5)) != 0 && (flags & (1 << 12)) == 0 && (flags & (1 << 28)) == 0 && state != 20
                ? directionTo(GameScreen.hero.posX, GameScreen.hero.posY)
                : ((flags & (1 << 28)) != 0) ? 1 : facing;
    }

	private int directionTo(final int x, final int y) {
		final int diffX = posX - x;
		final int diffY = posY - y;
		// Ties go to the horizontal axis, and a target exactly on top of the creature gives 1.
		if (Math.abs(diffX) < Math.abs(diffY)) {
			return diffY > 0 ? 0 : 2;
		}

		return diffX > 0 ? 3 : 1;
	}

    public final void updateFrame() {
        int id;

        // flags2 bit 0 picks the frame from the current level value instead of from the state.
        if ((flags2 & (1 << 0)) != 0) {
            id = GameScreen.levelAt(28) - GameScreen.levelTable[0];
        } else {
            switch (state) {
                case 2:
                case 19:
                case 23:
                case 24:
                    id = 1;
                    break;
                case 3:
                case 12:
                    id = 2;
                    break;
                case 4:
                    id = 5;
                    break;
                case 6:
                    id = 6;
                    break;
                case 11:
                    id = 4;
                    break;
                case 14:
                    id = 2;
                    break;
                case 20:
                    id = 2;
                    break;
                default:
                    id = 0;
                    break;
            }
        }

        int dir = getDirection();

        //fall back to the idle frame
        short frame = GameScreen.frameTable[frameBase + id];
        // Types without a frame for the state fall back to column 0, the idle frame.
        if (frame == -1) {
            frame = GameScreen.frameTable[frameBase + 0];
        }

        // The animation only restarts when the frame changes or tryAttack has set bit 23, so
        // calling this every tick does not reset it.
        if (Entity.getAnim(this) != frame || (status & (1 << 23)) != 0) {
            status &= ~(1 << 23);

            setAnim(dirMask, (byte) GameScreen.frameTable[dirBase + dir]);
            startAnim(frame);
        }
    }

    final boolean canEnter(final int posX, final int posY) {
        // Tile types 3 and 4 set bits 26 and 20, which start a fall that applyGravity ends with
        // defeat once altitude passes the height. flags2 bit 15 creatures ignore these tiles.
        int tiletype = TileMap2.tileAt(TileMap2.activeMap, posX, posY, false);

        if ((tiletype == 3 || tiletype == 4)
                && (flags2 & (1 << 15)) == 0) {
            status |= (1 << 26) | (1 << 20);

            return false;
        }

        return true;
    }

    //returns a mask with the bits of walkable neighbour directions cleared
    private int getBlockedDirs(final int mapId, final int x, final int y) {
        // All bits start set, meaning blocked. Bits 0 to 3 are cleared for walkable up, right,
        // down and left neighbours, and a walkable centre cell clears bit 4 (-17).
        int blocked = -1;
        final int base = 22 * mapId;

        // Pixel coordinates are divided by the cell size (sysMapInfo columns 6 and 7); columns 1
        // and 2 give the grid size used for the bounds checks.
        int col = (x >> 8) / TileMap2.sysMapInfo[base + 6];
        int row = (y >> 8) / TileMap2.sysMapInfo[base + 7];

        if (col < TileMap2.sysMapInfo[base + 1] && row < TileMap2.sysMapInfo[base + 2]) {
            int cell = row * TileMap2.sysMapInfo[base + 1] + col;
            // A cell is walkable when its tilemapBuf entry has both low bits clear, and either its
            // tile type is 4 or higher or flags2 bit 15 is set.
            if ((TileMap2.tilemapBuf[cell] & 3) == 0 && (TileMap2.tileAt(TileMap2.activeMap, col, row, true) >= 4 || (flags2 & (1 << 15)) != 0)) {
                blocked = -17;
            }
        }

        //up
        if (--row >= 0) {
            // The row is moved up for this check and back down by two for the next one, so after
            // both checks it sits one below the start.
            int cell = row * TileMap2.sysMapInfo[base + 1] + col;
            if ((TileMap2.tilemapBuf[cell] & 3) == 0 && (TileMap2.tileAt(TileMap2.activeMap, col, row, true) >= 4 || (flags2 & (1 << 15)) != 0)) {
                blocked &= ~1;
            }
        }

        //down
        row += 2;
        // Only the lower grid bound is tested for the down neighbour.
        if (row < TileMap2.sysMapInfo[base + 2]) {
            int cell = row * TileMap2.sysMapInfo[base + 1] + col;
            if ((TileMap2.tilemapBuf[cell] & 3) == 0 && (TileMap2.tileAt(TileMap2.activeMap, col, row, true) >= 4 || (flags2 & (1 << 15)) != 0)) {
                blocked &= ~(1 << 2);
            }
        }

        //right
        row--;
        // row-- returns to the starting row before the right and left neighbours are checked.
        col++;
        if (row >= 0 && col < TileMap2.sysMapInfo[base + 1]) {
            int cell = row * TileMap2.sysMapInfo[base + 1] + col;
            if ((TileMap2.tilemapBuf[cell] & 3) == 0 && (TileMap2.tileAt(TileMap2.activeMap, col, row, true) >= 4 || (flags2 & (1 << 15)) != 0)) {
                blocked &= ~(1 << 1);
            }
        }

        //left
        col -= 2;
        // col -= 2 moves from the right neighbour to the left one.
        if (row >= 0 && col >= 0 && col < TileMap2.sysMapInfo[base + 1]) {
            int cell = row * TileMap2.sysMapInfo[base + 1] + col;
            if ((TileMap2.tilemapBuf[cell] & 3) == 0 && (TileMap2.tileAt(TileMap2.activeMap, col, row, true) >= 4 || (flags2 & (1 << 15)) != 0)) {
                blocked &= ~(1 << 3);
            }
        }

        return blocked;
    }

    private void pickDirection(final int offset, final int seed, final int dir) {
        // The mask is read once per decision and is also kept in blockedDirs.
        blockedDirs = getBlockedDirs(TileMap2.activeMap, posX, posY);

        status &= ~(1 << 6);

        // Each decision grants one cell height of travel to state 2.
        moveRange = TileMap2.sysMapInfo[22 * TileMap2.activeMap + 7] << 8;

        byte newDir;

        if ((status & (1 << 5)) == 0) {
            //try the table directions in turn, sometimes starting from the second one
            int start = seed % 6 == 0 ? 1 : 0;
            // Patrol tries four directions from the chosen extraBytes row in order. When seed % 6
            // is 0 it starts at the second entry, so seed 12 tries entries 1, 2, 3, 0.
            byte firstDir = GameScreen.extraBytes[offset + (start + 0) % 4];
            byte secondDir = GameScreen.extraBytes[offset + (start + 1) % 4];
            byte thirdDir = GameScreen.extraBytes[offset + (start + 2) % 4];
            byte fourthDir = GameScreen.extraBytes[offset + (start + 3) % 4];
            // The first direction whose bit in blockedDirs is clear wins; -1 means all four are
            // blocked.
            newDir = (blockedDirs & 1 << firstDir) == 0 ? firstDir
                    : (blockedDirs & 1 << secondDir) == 0 ? secondDir : (blockedDirs & 1 << thirdDir) == 0 ? thirdDir : (blockedDirs & 1 << fourthDir) == 0 ? fourthDir : (byte) -1;
        } else {
            //head for the centre of the player's tile
            int centreX = (GameScreen.hero.posX >> 8) / TileMap2.sysMapInfo[22 * TileMap2.activeMap + 6] * TileMap2.sysMapInfo[22 * TileMap2.activeMap + 6] + (TileMap2.sysMapInfo[22 * TileMap2.activeMap + 6] >> 1) << 8;
            // The target is the centre of the hero's cell, in 1/256 pixel.
            int centreY = (GameScreen.hero.posY >> 8) / TileMap2.sysMapInfo[22 * TileMap2.activeMap + 7] * TileMap2.sysMapInfo[22 * TileMap2.activeMap + 7] + (TileMap2.sysMapInfo[22 * TileMap2.activeMap + 7] >> 1) << 8;
            int distX = Math.abs(posX - centreX);
            int distY = Math.abs(posY - centreY);

            // A chaser already within one cell height of that centre on both axes does not move.
            if (distX >= moveRange || distY >= moveRange) {
                int secondDir;
                int thirdDir;
                int firstDir;
                int fourthDir;

                // When the x gap is larger and the seed is even, the order is toward the hero on
                // x, toward on y, away on y, away on x. Otherwise the y axis comes first.
                if (distX > distY && (seed & 1) == 0) {
                    if (posY < GameScreen.hero.posY) {
                        secondDir = 2;
                        thirdDir = 0;
                    } else {
                        secondDir = 0;
                        thirdDir = 2;
                    }
                    if (posX < GameScreen.hero.posX) {
                        firstDir = 1;
                        fourthDir = 3;
                    } else {
                        firstDir = 3;
                        fourthDir = 1;
                    }
                } else {
                    if (posX < GameScreen.hero.posX) {
                        secondDir = 1;
                        thirdDir = 3;
                    } else {
                        secondDir = 3;
                        thirdDir = 1;
                    }
                    if (posY < GameScreen.hero.posY) {
                        firstDir = 2;
                        fourthDir = 0;
                    } else {
                        firstDir = 0;
                        fourthDir = 2;
                    }
                }

                if ((blockedDirs & 1 << firstDir) == 0) {
                    newDir = (byte) firstDir;
                } else if ((blockedDirs & 1 << secondDir) == 0) {
                    newDir = (byte) secondDir;
                } else if ((blockedDirs & 1 << thirdDir) == 0) {
                    newDir = (byte) thirdDir;
                } else if ((blockedDirs & 1 << fourthDir) == 0) {
                    newDir = (byte) fourthDir;
                } else {
                    newDir = -1;
                }
            } else {
                newDir = -1;
            }
        }

        // Without a usable direction, status bit 6 is set and the creature idles for 10, 15 or 20
        // ticks for seed % 3 equal to 0, 1 or 2.
        if (newDir == -1) {
            //all directions blocked: wait a bit
            status |= 1 << 6;
            moveRange = 0;
            animIndex = dir;
            state = 1;
            actionTimer = 10 + 5 * (seed % 3);
        } else {
            // facing and the one-hot dirMask read by state 2 are updated together.
            facing = newDir;
            dirMask = (byte) (1 << newDir);
        }

        // This also sets the fall bits if the creature stands on a type 3 or 4 tile.
        canEnter(posX, posY);
    }

    private boolean moveHorizontal() {
        boolean stopped = false;

	// Speed is capped at 3072 either way, the same size as the fling from defeat.
	if (velX >= (3 * 1024)) {
	    velX = (3 * 1024);
	} else if (velX <= (-3 * 1024)) {
	    velX = (-3 * 1024);
	}

        // Only the horizontal axis moves; velY is ignored.
        int newX = posX + velX;

        //bounce off solid cells and the active bounds
        if (TileMap2.solidAt(TileMap2.activeMap, newX, posY) != 0
                || (newX >> 8) <= TileMap2.sysMapInfo[22 * TileMap2.activeMap + 10] && (flags & (1 << 27)) == 0
                || (newX >> 8) >= TileMap2.sysMapInfo[22 * TileMap2.activeMap + 10] + TileMap2.sysMapInfo[22 * TileMap2.activeMap + 12] && (flags & (1 << 27)) == 0) {
            // A solid cell, or either edge of the view window (sysMapInfo columns 10 and 12)
            // unless flags bit 27 is set, keeps x and reverses the speed.
            newX = posX;
            velX = -velX;
        }

        //stay in map bounds
        if (newX < 0) {
            // A map clamp follows, because the view test can be skipped by flags bit 27.
            newX = 0;
        } else if (newX >= TileMap2.sysMapInfo[22 * TileMap2.activeMap + 4] << 8) {
            newX = TileMap2.sysMapInfo[22 * TileMap2.activeMap + 4] - 1 << 8;
        }

        posX = newX;

        // Entering a type 3 or 4 tile ends the slide, since canEnter has already started a fall.
        if (!canEnter(posX, posY)) {
            velX = 0;
            velY = 0;
        }

        if (velX != 0) {
            // A speed of 32 or less counts as stopped, and only this case returns true.
            if (Math.abs(velX) <= 32) {
                stopped = true;
                velX = 0;
            } else {
                // A moving body hits the player with power 6 each tick.
                hitPlayer(6);

                // Braking removes 256 per call. For example, 3072 falls to 256, then the 32 floor
                // applies, and the next call zeroes the speed and returns true.
                if (Math.abs(velX) - 256 < 32) {
                    velX = velX > 0 ? 32 : -32;
                    return stopped;
                }

                //brake
                velX -= ((velX > 0) ? 256 : -256);
            }
        }

        return stopped;
    }

    //step toward the target along a line, returns true when reached or out of the map
    private boolean moveToward(final int targetX, final int targetY, final int speed) {
        // Returns true when the position reaches the target or leaves the map.
        boolean ret = false;
        int x = posX;
        int y = posY;

        final int diffX = targetX - x;
        final int diffY = targetY - y;
        final int signX = diffX < 0 ? -1 : 1;
        final int signY = diffY < 0 ? -1 : 1;

        int distX = Math.abs(diffX);
        int distY = Math.abs(diffY);

        // A distance of zero on both axes needs no movement.
        if (distX == 0 && distY == 0) {
            ret = true;
        } else if (distX < 8) {
            // When nearly aligned on x (under 8 units), y moves by up to half the speed, clamped
            // so it does not pass the target. The y < 8 case does the same for x.
            int step = Math.min(distY, speed >> 1);
            if (distY != 0) {
                y += step * signY;
            }
        } else if (distY < 8) {
            int step = Math.min(distX, speed >> 1);
            if (distX != 0) {
                x += step * signX;
            }
        } else {
            // Otherwise a Bresenham line walk runs in whole-pixel steps (256 units) toward the
            // target.
            int curX = posX;
            int curY = posY;
            final int stepX = x > targetX ? -256 : 256;
            final int stepY = y > targetY ? -256 : 256;
            // The budget is speed in pixels: an axial step costs 1 and a diagonal step costs 2.
            // For example, speed 2560 gives ten units per tick.
            int budget = speed >> 8;

            // The larger axis steps every time, and the error term interp decides when the other
            // axis steps too.
            if (distX >= distY) {
                final int inc = distY << 1;
                final int diagInc = inc - (distX << 1);
                int interp = inc - distX;

                for (; distX >= 0 && budget > 0; distX--) {
                    // x and y record the point before each advance, so the result is the last
                    // point visited before the budget ran out.
                    x = curX;
                    y = curY;
                    curX += stepX;
                    budget--;

                    if (interp > 0) {
                        curY += stepY;
                        budget--;
                        interp += diagInc;
                    } else {
                        interp += inc;
                    }
                }

                // Once the walk passes the target's x, the other axis is set to the target so the
                // next call can finish exactly.
                if (stepX > 0) {
                    if (x >= targetX) {
                        ret = true;
                        y = targetY;
                    }
                } else if (x <= targetX) {
                    ret = true;
                    y = targetY;
                }
            } else {
                final int inc = distX << 1;
                final int diagInc = inc - (distY << 1);
                int interp = inc - distY;

                for (; distY >= 0 && budget > 0; distY--) {
                    x = curX;
                    y = curY;
                    curY += stepY;
                    budget--;

                    if (interp > 0) {
                        curX += stepX;
                        budget--;
                        interp += diagInc;
                    } else {
                        interp += inc;
                    }
                }

                // The same overshoot test on the y-major path sets x to the target.
                if (stepY > 0 ? y >= targetY : y <= targetY) {
                    ret = true;
                    x = targetX;
                }
            }
        }

        // Leaving the map on either axis also counts as done, so state 10 cannot chase a point it
        // cannot reach.
        if (x <= 0 || x >= (TileMap2.sysMapInfo[22 * TileMap2.activeMap + 4] << 8)) {
            ret = true;
        }
        if (y <= 0 || y >= (TileMap2.sysMapInfo[22 * TileMap2.activeMap + 5] << 8)) {
            ret = true;
        }

        posX = x;
        posY = y;

        zOrder = TileMap2.depthAt(TileMap2.activeMap, posY >> 8);

        return ret;
    }

    /**
     * Only active objects are drawn.
     */
    public final void paintShadow(final Graphics out) {
        final boolean depths;

        if ((status & (1 << 3)) == 0) {
            return;
        }

        // Flags bit 17 shows the shadow only on ticks when status bit 0 is set, which states 13
        // and 18 flip each tick.
        depths = (flags & (1 << 17)) != 0 && (status & (1 << 0)) != 0;

        // screenX and screenY are stored in fields; paint computes them again before drawing.
        screenX = TileMap2.screenX(TileMap2.activeMap, posX);
        screenY = TileMap2.screenY(TileMap2.activeMap, posY);

        // No shadow is drawn while falling into a hole (bit 26). Kind 2 always gets one otherwise;
        // other kinds only when flags bit 17 allows it.
        if ((status & (1 << 26)) == 0 && (kind == 2 || depths)) {
            int x = TileMap2.viewX + (screenX >> 8) - 8;
            int y = TileMap2.viewY + (screenY >> 8) - 3;

            // The shadow image is offset 8 px left and 3 px up from the position, and it moves
            // with the screen shake.
            out.drawImage(GameScreen.images[1].images[0], x + TileMap2.shakeX, y + TileMap2.shakeY, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void paint(final Graphics out) {
        if ((status & (1 << 3)) == 0) {
            return;
        }

        screenX = TileMap2.screenX(TileMap2.activeMap, posX);
        screenY = TileMap2.screenY(TileMap2.activeMap, posY);

        // Entity.paint draws the sprite first, so the extras below appear on top of it.
        super.paint(out);

        if (kind == 1) {
            // Resting kind 1 creatures (state 14) draw an animation from anim set 1 above their
            // head, alternating its frame with the tick, unless flags2 bit 19 is set.
            if (state == 14 && (flags2 & (1 << 19)) == 0) {
                TileMap2.drawAnim(out,
                        TileMap2.toScreenX(TileMap2.activeMap, posX >> 8),
                        TileMap2.depthAt(TileMap2.activeMap, posY + altitude >> 8) - height,
                        88, GameScreen.tick & 1, -1, true, 0,
                        (byte[]) TileMap2.animData[GameScreen.animIds[1]]);
            }

            // flags2 bit 10 fills a bar from the view's left edge to the creature's screen x, as
            // tall as the creature; nothing is drawn when that width is not positive.
            if ((flags2 & (1 << 10)) != 0) {
                int barHeight = height;
                int top = TileMap2.depthAt(TileMap2.activeMap, posY >> 8) - barHeight + TileMap2.viewY + 1;
                int barWidth = TileMap2.toScreenX(TileMap2.activeMap, posX >> 8) + 1;
                if (barWidth > 0) {
                    out.setColor(19141);
                    out.fillRect(TileMap2.viewX, top, barWidth, barHeight);
                }
            }
        }
    }

    public final int getDefense() {
        // npcInfo column 0 is the defense value.
        return GameScreen.npcInfo[typeId * 4 + 0];
    }

    //scale damage by the type's stat and cap it
    public final int attackDamage(final int defense) {
        // Damage comes from npcInfo column 1 against the target's defense through
        // GameScreen.calcDamage.
        int damage = GameScreen.calcDamage(GameScreen.npcInfo[typeId * 4 + 1], defense, 1);

        // Unless flags bit 7 or status bit 10 is set, one hit takes at most a quarter of the
        // hero's healthCap. For example, a cap of 80 limits the hit to 20.
        if ((flags & (1 << 7)) == 0 && damage > (GameScreen.hero.healthCap >> 2) && (status & (1 << 10)) == 0) {
            damage = GameScreen.hero.healthCap >> 2;
        }

        return damage;
    }

    private void toggleTurn() {
        // Each call flips bit 15 and moves turnRate by +768 or -768 in turn, so from 0 it
        // alternates between 768 and 0. update resets it to 0 when the stun ends.
        status ^= (1 << 15);
        turnRate += ((((status & (1 << 15)) != 0) ? 3 : -3) << 8);
    }

    public final void hitPlayer(final int power) {
        int offset = 0;
        // The second box (bounds 8 to 11) is used when it is defined; otherwise the body box at
        // bounds 0 to 3 is used.
        if (bounds[8] != bounds[10]) {
            offset = 8;
        }

        // When the hero's collision check reports a hit and flags2 bit 24 is set, the creature
        // pauses with a six-tick stun.
        if (GameScreen.hero.resolveCollisions(posX + bounds[0 + offset],
                posY + bounds[1 + offset],
                posX + bounds[2 + offset],
                posY + bounds[3 + offset],
                this, power
        ) && (flags2 & (1 << 24)) != 0) {
            stateTimer = 6;
        }
    }

	//returns true when on the ground
	private boolean applyGravity() {
		// Gravity removes 128 from velZ per call. Altitude falls by velZ, so positive velZ lifts
		// the body (negative altitude is in the air) and zero or more is the ground.
		velZ -= (1 << 7);

		// Vertical motion freezes while hero status bits 7 and 24 are both set, unless this
		// creature is defeated.
		if ((GameScreen.hero.status & (1 << 7)) == 0 || (GameScreen.hero.status & (1 << 24)) == 0 || (status & (1 << 17)) != 0) {
			int top = altitude - velZ - (height << 8) + posY;
			int screenTop = TileMap2.screenY(TileMap2.activeMap, top) >> 8;
			// During knockback (state 11) or a bounce (bit 20), a top edge that would go above
			// TileMap2.baseY on screen pushes altitude back by the overshoot instead of following
			// velZ.
			if (screenTop < TileMap2.baseY && (state == 11 || (status & (1 << 20)) != 0)) {
				altitude -= screenTop - TileMap2.baseY;
			} else {
				altitude -= velZ;
			}
		}

		// Reaching the ground returns true. Over a hole (bit 26, without flags2 bit 15) altitude
		// is not clamped, so the body keeps sinking.
		if (altitude >= 0) {
			// Once a sinking creature is deeper than its height, it is defeated, the hole bit is
			// cleared, and false is returned so the landing branch in the caller does not run.
			if ((status & (1 << 26)) != 0 && (flags2 & (1 << 15)) == 0) {
				if (altitude > height && (status & (1 << 17)) == 0) {
					defeat();
					status &= ~(1 << 26);
					return false;
				}
			} else {
				// Normal landings clamp altitude to 0 so later falls start from the ground.
				altitude = 0;
			}
			return true;
		}

		return false;
	}
}
