/*
 * Models one car, the player's or a computer's, as a sideways position posX and a distance along
 * the track posY; prevX and prevY keep the last frame's values, set by resetPrev. updatePhysics
 * turns gas and steer into speed, heading and per-frame steps. advanceSegment then walks the car
 * through game.segments and counts laps, and computeTrackX gives the road centre trackX at that
 * spot. updateContact handles the stun countdown, contact with the car one place ahead, roadside
 * hazards and off-road slowing. render draws the player's car with skid and boost images, or an
 * opponent scaled by its depth slot.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Racer {

    public Game game;
    public int posX;
    public int posY;
    public int prevX;
    public int prevY;
    /**
     * Heading, clamped to plus or minus (45 - steerLimits[speedLevel]) after every change. Its
     * sign sets the sideways direction and the sprite flip.
     */
    public byte angle = 0;
    /**
     * Magnitude of angle, refreshed after each clamp. It indexes the sine and cosine tables and
     * picks the player frame.
     */
    public int absAngle = 0;
    public byte steer = 0;
    public byte gas = 0;
    /**
     * Accumulated movement in thousandths of a position unit. stepX and stepY are the whole units
     * gained this frame.
     */
    public int speedX = 0;
    public int speedY = 0;
    public int stepX = 0;
    public int stepY = 0;
    /**
     * speed / 50, so 0 to 110 once speed is clamped to 0..5500.
     */
    public byte speedLevel = 0;
    public int speed = 0;
    public int fuel = 0;
    public int lane;
    /**
     * Kept in 0..100000. Every 40 points lowers targetSpeed by one, and at 100000 the gas no
     * longer accelerates.
     */
    public int fatigue = 0;
    /**
     * Divides the turning rate: 1 on the road, 2 off it.
     */
    public int driftFactor = 1;
    /**
     * Frames of spin left after spinOut sets it to 20. While it is above zero, updateContact only
     * counts it down.
     */
    public byte stunTimer = 0;
    public byte moveDir = 0;
    public byte slotIndex;
    public byte aiLevel;
    /**
     * Boost frames left for the player. Each frame it adds 500 to targetSpeed, and render picks
     * the flame images from it.
     */
    public short boostTimer = 0;
    public int weight;
    public int power;
    /**
     * One-frame flag, set by updateContact when the car is far off the road and cleared by
     * updatePhysics after it forces stepX.
     */
    public boolean slipping = false;
    /**
     * Offset into game.segments: the segment length is at segment + 1 and its hazard code at
     * segment + 3. Coming back to 1 completes a lap.
     */
    public int segment = 1;
    public int segmentDist;
    public int trackX;
    public int lap = 0;
    public boolean segmentChanged = true;
    /**
     * For computer cars, targetSpeed drops by airDrag minus rollingDrag, and only half of
     * rollingDrag is credited once the car is ahead of the player.
     */
    public int rollingDrag = 0;
    public int targetSpeed = 0;
    public int airDrag = 0;

    /**
     * Starts on segment 1 with cars 55 apart by lane, and lane 1 sits on the track line. stepY is set
     * to the start Y so advanceSegment moves segmentDist that far in.
     */
    public Racer(Game g, int startY, byte slot, int lane, byte ai, int weight, int power) {
        this.game = g;
        // The start segment's full length; advanceSegment then takes startY off it.
        this.segmentDist = g.segments[this.segment + 1];
        this.posX = this.prevX = this.game.computeTrackX(this.segment, this.segmentDist, this.lap) + 55 * (lane - 1);
        this.posY = this.prevY = startY;
        this.stepY = startY;
        this.slotIndex = slot;
        this.lane = lane;
        this.aiLevel = ai;
        this.weight = weight;
        this.power = power;
        this.advanceSegment();
        // Recomputed because advanceSegment may have moved the car into a later segment.
        this.trackX = this.game.computeTrackX(this.segment, this.segmentDist, this.lap);
    }

    /**
     * Both cars gain fatigue from their speed-level gap, this car twice as much, and each speed is
     * set from the other's level. Example: levels 80 and 40 give a gap of 40 and a quarter of 10,
     * so this car gets (40 + 10) * 50 = 2500 and the other (80 - 10) * 50 = 3500. speedLevel
     * follows only in the next updatePhysics.
     */
    public void collide(Racer o) {
        int delta = Math.abs(this.speedLevel - o.speedLevel);
        this.fatigue = this.game.clamp(this.fatigue + delta * 100, 0, 100000);
        o.fatigue = this.game.clamp(o.fatigue + delta * 50, 0, 100000);
        this.speed = (o.speedLevel + (this.speedLevel - o.speedLevel) / 4) * 50;
        o.speed = (this.speedLevel - (this.speedLevel - o.speedLevel) / 4) * 50;
    }

    /**
     * Example: at speedLevel 80, fatigue rises by 8000 and a speed of 4000 drops to 3200. During
     * the 20 stun frames, other cars skip contact with this one.
     */
    public void spinOut() {
        this.fatigue = this.game.clamp(this.fatigue + this.speedLevel * 100, 0, 100000);
        this.speed = this.speed * 4 / 5;
        this.stunTimer = 20;
    }

    /**
     * True when the centres are less than 21 apart sideways.
     */
    public boolean isAlongside(Racer other) {
        return other.posX - this.posX > -21 && other.posX - this.posX < 21;
    }

    public void interact(Racer r) {
        if (r != this && r.stunTimer == 0) {
            // Gaps along the track from this car to r before and after this frame's move, as
            // wrapDelta returns them over trackLength. Closing to within 20 this frame only
            // collides; staying within 20 across both frames means the cars overlap, so they also
            // steer apart.
            int prevGap = this.game.wrapDelta(r.prevY - this.prevY, this.game.trackLength);
            int posGap = this.game.wrapDelta(r.posY - this.posY, this.game.trackLength);
            if (posGap <= 20 && prevGap > 20 && this.isAlongside(r)) {
                this.collide(r);
            } else if (prevGap <= 20 && posGap <= 20 && this.isAlongside(r)) {
                // side contact: push both cars apart
                this.collide(r);
                // The +21 terms cancel, so the push is three times the sideways gap: with this car
                // 10 to the right of r, this car's angle rises by 30 and r's falls by 30, each
                // clamped to its own limit.
                this.angle = (byte) this.game.clamp(this.angle + (this.prevX + 21 - (r.prevX + 21)) * 3, -45 + Game.steerLimits[this.speedLevel], 45 - Game.steerLimits[this.speedLevel]);
                r.angle = (byte) this.game.clamp(r.angle + (r.prevX + 21 - (this.prevX + 21)) * 3, -45 + Game.steerLimits[r.speedLevel], 45 - Game.steerLimits[r.speedLevel]);
            }
        }
    }

    /**
     * Tests whether the car's span of posX plus or minus 21 overlaps the hazard band on side i (-1
     * or 1), which is 143 from the road centre and shifted by the sector's offset. A mirrored
     * sector reflects the band on the negative side. Example: i = 1, trackX 0, offset -16 and
     * width 33 put the band at 127 to 160, so a car at 110 covering 89 to 131 is hit.
     */
    public boolean hitsHazard(int i) {
        int bandX;
        int sector = this.game.segments[this.segment + 3] / 16;
        if (i == -1 && this.game.track.sectorMirrored[sector]) {
            bandX = -this.game.track.sectorWidths[sector] - this.game.track.sectorOffsets[sector];
        } else {
            bandX = this.game.track.sectorOffsets[sector];
        }
        if (this.posX + 21 > this.trackX + i * (113 + 30) + bandX && this.posX - 21 < this.trackX + i * (113 + 30) + bandX + this.game.track.sectorWidths[sector]) {
            this.moveDir = (byte) i;
            return true;
        }
        return false;
    }

    public void updateContact() {
        // A stunned car does nothing else this frame but count down.
        if (this.stunTimer > 0) {
            --this.stunTimer;
            return;
        }
        boolean spunOut = false;
        // The car one place ahead (the leader's is the last car). Value 9 names the player; any
        // other value is a racers index.
        byte target = this.game.raceOrder[(this.game.slotPlaces[this.slotIndex] + 9) % 10];
        if (target == 9) {
            this.interact(this.game.player);
        } else {
            this.interact(this.game.racers[target]);
        }
        // The car counts as on the road while posX is within 92 of trackX, so its body stays
        // inside 113 of the centre. Normal steering then applies and nothing else.
        if (this.posX + 113 - 21 >= this.trackX && this.posX - 113 + 21 <= this.trackX) {
            this.driftFactor = 1;
            return;
        }
        // The hazard code's low two bits choose the side: 0 means none, 1 the negative side, 2 the
        // positive side and 3 both. Bits 2 and 3 set the spacing to 20, 40, 60 or 80.
        if (this.game.segments[this.segment + 3] % 4 != 0) {
            int hazardSpacing = 20 + this.game.segments[this.segment + 3] / 4 % 4 * 20;
            // Fires when the car entered this segment this frame, or when the distance left
            // crossed a multiple of the spacing. Example with spacing 40: going from 81 to 78
            // gives 78 % 40 = 38 > 81 % 40 = 1.
            if (this.segmentDist - this.prevY + this.posY > this.game.segments[this.segment + 1] || this.segmentDist % hazardSpacing > (this.segmentDist + this.posY - this.prevY) % hazardSpacing) {
                int side = (this.game.segments[this.segment + 3] % 4 - 1) * 2 - 1;
                if (side == 3 && (this.hitsHazard(-1) || this.hitsHazard(1))) {
                    this.spinOut();
                    spunOut = true;
                } else if (this.hitsHazard(side)) {
                    this.spinOut();
                    spunOut = true;
                }
            }
        }
        // More than 100 beyond either edge, moveDir points back toward the road, and updatePhysics
        // moves the car 3 units that way.
        if (this.posX + 113 - 21 < this.trackX - 100) {
            this.slipping = true;
            this.moveDir = 1;
        } else if (this.posX - 113 + 21 > this.trackX + 100) {
            this.slipping = true;
            this.moveDir = -1;
        }
        // Off the road without a spin, turning is halved, fatigue rises by 2 per speed level, and
        // speed falls by 25 unless it is below 25.
        if (!spunOut) {
            this.driftFactor = 2;
            this.fatigue = this.game.clamp(this.fatigue + this.speedLevel * 2, 0, 100000);
            if (this.speed >= 25) {
                this.speed -= 25;
            }
        }
    }

    /**
     * Splits the 226-wide road into thirds starting at trackX - 113: offsets 1 to 75 give lane 0,
     * 76 to 150 lane 1 and 151 to 225 lane 2, and anything else gives -1. Example: posX 10 with
     * trackX 0 is offset 123, and 369 / 226 gives lane 1.
     */
    public void computeLane() {
        if (this.posX + 113 - this.trackX > 0) {
            this.lane = (this.posX + 113 - this.trackX) * 3 / 226;
            if (this.lane > 2) {
                this.lane = -1;
            }
        } else {
            this.lane = -1;
        }
    }

    public void updatePhysics() {
        // Lowers the 5000 acceleration cap; fatigue 20000 starts it at -500.
        this.targetSpeed = -this.fatigue / 40;
        if (this.game.player == this) {
            this.steer = this.game.steerInput;
            this.gas = this.game.gasInput;
            if (this.boostTimer > 0) {
                --this.boostTimer;
                this.targetSpeed += 500;
            }
        } else if (this.prevY > this.game.player.prevY) {
            this.targetSpeed -= this.airDrag - this.rollingDrag / 2;
        } else {
            this.targetSpeed -= this.airDrag - this.rollingDrag;
        }
        // Steering input costs speed: steer 3 removes 36.
        this.speed -= 4 * this.steer * this.steer;
        if (this.gas < 0) {
            this.speed -= 100;
            if (this.speed < 0) {
                this.speed = 0;
            }
        } else if (this.gas > 0 && this.speed < 5000 + this.targetSpeed && this.fatigue != 100000) {
            if (this.boostTimer > 0) {
                this.speed += (5549 - this.speed) / 50;
            } else {
                this.speed += (5099 - this.speed) / 100;
            }
        } else {
            // Coasting takes speed / 625 rounded up, so a moving car loses at least 1 and 3000
            // loses 5.
            this.speed -= (624 + this.speed) / 625;
        }
        this.speed = this.game.clamp(this.speed, 0, 5500);
        this.speedLevel = (byte) (this.speed / 50);
        // The turning rate 4 - (speedLevel - 1) / 25 is 4 up to level 25, then 3, 2 and 1, and 0
        // above level 100. With no steering, the angle returns toward 0 by that rate and snaps to
        // 0 when less remains.
        if (this.steer != 0 || this.angle == 0) {
            this.angle += this.steer * (4 - (this.speedLevel - 1) / 25) / this.driftFactor;
        } else if (this.absAngle < Math.abs((4 - (this.speedLevel - 1) / 25) / this.driftFactor)) {
            this.angle = 0;
        } else {
            this.angle -= this.game.sign(this.angle) * (4 - (this.speedLevel - 1) / 25) / this.driftFactor;
        }
        this.angle = (byte) this.game.clamp(this.angle, -45 + Game.steerLimits[this.speedLevel], 45 - Game.steerLimits[this.speedLevel]);
        this.absAngle = Math.abs(this.angle);
        // Keeping the whole units from before the add lets fractions carry over: speedX 1800 plus
        // 700 is 2500, so stepX = 2 - 1 = 1 and 500 stays for later frames.
        this.stepX = this.speedX / 1000;
        this.stepY = this.speedY / 1000;
        // absAngle is at most 45, so sinTable and cosTable need 46 entries.
        this.speedX += this.game.sign(this.angle) * this.speedLevel * this.power * Game.sinTable[this.absAngle] / 3;
        this.speedY += this.speedLevel * this.weight * Game.cosTable[this.absAngle] / 10;
        this.stepX = this.speedX / 1000 - this.stepX;
        this.stepY = this.speedY / 1000 - this.stepY;
        // Slipping forces 3 units in moveDir. A stun instead pushes against moveDir by half the
        // stun frames left, 10 at 20.
        if (this.slipping) {
            this.stepX = this.moveDir * 3;
            this.slipping = false;
        } else if (this.stunTimer != 0) {
            this.stepX = -this.stunTimer / 2 * this.moveDir;
        }
        this.posX += this.stepX;
        this.posY += this.stepY;
        this.advanceSegment();
        this.trackX = this.game.computeTrackX(this.segment, this.segmentDist, this.lap);
    }

    /**
     * Takes stepY off segmentDist and, while the result is negative, moves on and adds the next
     * length, so one step can cross several short segments.
     */
    public void advanceSegment() {
        this.segmentDist -= this.stepY;
        while (this.segmentDist < 0) {
            this.segmentChanged = true;
            this.segment = this.game.nextSegment(this.segment);
            if (this.segment == 1) {
                ++this.lap;
                if (this == this.game.player) {
                    // A lap time of 0 stored as the best means no lap has been recorded yet.
                    if (this.game.lapTime < this.game.bestLapTime || this.game.bestLapTime == 0) {
                        this.game.bestLapTime = this.game.lapTime;
                    }
                    this.game.lapTime = 0;
                    if (this.lap == this.game.totalLaps - 1) {
                        this.game.finalLapTimer = 40;
                    }
                }
            }
            this.segmentDist += this.game.segments[this.segment + 1];
        }
    }

    /**
     * interact, updateContact and render compare against these values as the last frame's
     * position.
     */
    public void resetPrev() {
        this.prevX = this.posX;
        this.prevY = this.posY;
    }

    public void render(DirectGraphics g) {
        byte shakeOffset = 0;
        if (this.stunTimer != 0) {
            // spinOut sets 20, so this index starts at 19.
            shakeOffset = Game.stunOffsets[this.stunTimer - 1];
        }
        if (this.game.player == this) {
            // absAngle 0 gives frame 0; 1 to 15 frame 1; 16 to 30 frame 2; 31 to 45 frame 3.
            int frameIndex = (this.absAngle + 14) / 15;
            // Anchors are centred at the bottom. FLIP_HORIZONTAL applies only for
            // negative angles since (45 - angle) / 46 is 1 only then.
            g.drawImage(this.game.carFrames[frameIndex], this.game.playerScreenX, this.game.screenBaseY - shakeOffset - 1, Graphics.HCENTER | Graphics.BOTTOM, DirectGraphics.FLIP_HORIZONTAL * ((45 - this.angle) / 46));
            if (this.gas < 0) {
                g.drawImage(this.game.skidImages[frameIndex], this.game.playerScreenX - this.game.sign(this.angle) * Game.skidOffsets[frameIndex], this.game.screenBaseY - shakeOffset - 12, Graphics.HCENTER | Graphics.BOTTOM, DirectGraphics.FLIP_HORIZONTAL * ((45 - this.angle) / 46));
            }
            if (this.boostTimer > 0) {
                int leftX;
                int rightX;
                // For a negative angle the flame positions mirror: left and right swap and change
                // sign.
                if (this.angle < 0) {
                    leftX = -Game.boostRightX[frameIndex];
                    rightX = -Game.boostLeftX[frameIndex];
                } else {
                    leftX = Game.boostLeftX[frameIndex];
                    rightX = Game.boostRightX[frameIndex];
                }
                // Boost frames 98 and up show image 0 and 95 to 97 show image 1; after that,
                // images 2 and 3 alternate every three frames.
                if (this.boostTimer > 97) {
                    g.drawImage(this.game.boostImages[0], this.game.playerScreenX + leftX, this.game.screenBaseY - shakeOffset - 12, Graphics.HCENTER | Graphics.TOP, 0);
                    g.drawImage(this.game.boostImages[0], this.game.playerScreenX + rightX, this.game.screenBaseY - shakeOffset - 12, Graphics.HCENTER | Graphics.TOP, 0);
                } else if (this.boostTimer > 94) {
                    g.drawImage(this.game.boostImages[1], this.game.playerScreenX + leftX, this.game.screenBaseY - shakeOffset - 19, Graphics.HCENTER | Graphics.TOP, 0);
                    g.drawImage(this.game.boostImages[1], this.game.playerScreenX + rightX, this.game.screenBaseY - shakeOffset - 19, Graphics.HCENTER | Graphics.TOP, 0);
                } else if (this.boostTimer % 6 > 2) {
                    g.drawImage(this.game.boostImages[2], this.game.playerScreenX + leftX, this.game.screenBaseY - shakeOffset - 11, Graphics.HCENTER | Graphics.TOP, 0);
                    g.drawImage(this.game.boostImages[2], this.game.playerScreenX + rightX, this.game.screenBaseY - shakeOffset - 11, Graphics.HCENTER | Graphics.TOP, 0);
                } else {
                    g.drawImage(this.game.boostImages[3], this.game.playerScreenX + leftX, this.game.screenBaseY - shakeOffset - 12, Graphics.HCENTER | Graphics.TOP, 0);
                    g.drawImage(this.game.boostImages[3], this.game.playerScreenX + rightX, this.game.screenBaseY - shakeOffset - 12, Graphics.HCENTER | Graphics.TOP, 0);
                }
            }
        } else {
            int effectiveY = this.game.slotDepths[this.slotIndex] + shakeOffset;
            // Only depths below 100 are drawn, and each 20 of depth is one size step.
            if (effectiveY < 100) {
                int sizeIndex = effectiveY / 20;
                int spriteIndex = 0;
                int distance = Math.abs(this.game.player.prevX - this.prevX);
                // Larger sideways distance picks sprites 1 and 2, with wider thresholds at larger
                // sizes; sizes 3 and 4 use sprite 0.
                switch (sizeIndex) {
                    case 0: {
                        if (distance < 30) {
                            spriteIndex = 0;
                            break;
                        }
                        if (distance < 60) {
                            spriteIndex = 1;
                            break;
                        }
                        spriteIndex = 2;
                        break;
                    }
                    case 1: {
                        if (distance < 50) {
                            spriteIndex = 0;
                            break;
                        }
                        if (distance < 100) {
                            spriteIndex = 1;
                            break;
                        }
                        spriteIndex = 2;
                        break;
                    }
                    case 2: {
                        if (distance < 100) {
                            spriteIndex = 0;
                            break;
                        }
                        if (distance < 200) {
                            spriteIndex = 1;
                            break;
                        }
                        spriteIndex = 2;
                        break;
                    }
                    default: {
                        spriteIndex = 0;
                        break;
                    }
                }

                // The sideways gap is scaled by (226 - 4 * spriteDepth) / 226. The sprite flips
                // only when sign gives 1.
                g.drawImage(this.game.carSprites[spriteIndex][sizeIndex], this.game.playerScreenX + this.game.spriteOffsetX[effectiveY] + (this.prevX - this.game.player.prevX) * (226 - 4 * Game.spriteDepth[effectiveY]) / 226, this.game.screenBaseY - Game.spriteDepth[effectiveY], Graphics.HCENTER | Graphics.BOTTOM, DirectGraphics.FLIP_HORIZONTAL * ((this.game.sign(this.prevX - this.game.player.prevX) + 1) / 2));
            }
        }
    }
}
