/**
 * Simulates one agent that moves around the origin, tracked both in polar form (distance, heading
 * in degrees) and as posX/posY; updatePosition and updatePolar convert one form into the other
 * after each change. The constructor places the agent at a random distance and heading. loadStats
 * then fills speeds, heights, timers and sizes from table 17, using rows chosen through kind and
 * variant. Each updateAI call first walks a table-driven transition list for the current state,
 * with conditions checked against the GameCanvas target, and then runs that state's movement.
 * setState does exit work for the old state and entry work for the new one.
 */
final class SteeringAgent {
    private int state;
    int type;
    private int variant;
    int sensorRange;
    private int kind;
    int posX;
    int posY;
    int distance;
    int heading;
    int height;
    private int homeHeight;
    int maxSpeed;
    int turnRate;
    int acceleration;
    int braking;
    private boolean isPlayer;
    private int moveSpeed;
    private int speed;
    private int turnLimit;
    private int lift;
    private int targetHeading;
    private int wobble;
    int swayStep;
    private boolean alerted;
    boolean evading;
    boolean fleeing;
    boolean visible;
    boolean resting;
    boolean active;
    private int thinkTime;
    private int holdTime;
    private int lungeTime;
    private int pauseTime;
    private int restTime;
    int farRange;
    private int waitMin;
    private int waitMax;
    int size;
    int radius;
    int weight;
    int tier;
    private int thinkTimer;
    private int waitCounter;
    private int lungeTimer;
    private int restTimer;
    private int waitTimer;
    private int restCounter;

    SteeringAgent(int type, int variant, boolean isPlayer) {
        this.type = type;
        this.variant = variant;
        this.isPlayer = isPlayer;
        // Maps type to the kind row used for all later table lookups; types outside 0..7 share row
        // 0 with type 0.
        switch (this.type) {
            case 0: {
                this.kind = 0;
                break;
            }
            case 1: {
                this.kind = 15;
                break;
            }
            case 2: {
                this.kind = 2;
                break;
            }
            case 3: {
                this.kind = 1;
                break;
            }
            case 4: {
                this.kind = 14;
                break;
            }
            case 5: {
                this.kind = 3;
                break;
            }
            case 6: {
                this.kind = 16;
                break;
            }
            case 7: {
                this.kind = 8;
                break;
            }
            default: {
                this.kind = 0;
                break;
            }
        }
        // Player agents start between 5000 and playerRange from the origin, others between 5000 and
        // 40000; playerRange must exceed 5000 or nextRandom gets a negative bound.
        int dist = this.isPlayer ? GameCanvas.nextRandom(GameCanvas.playerRange - 5000) + 5000 : GameCanvas.nextRandom(40000 - 5000) + 5000;
        int dir = GameCanvas.nextRandom(360);
        this.setPolar(dist, dir);
        this.loadStats();
    }

    final void loadStats() {
        this.targetHeading = GameCanvas.nextRandom(360);
        this.sensorRange = GameCanvas.readInt(17, this.kind, this.variant, 6);
        // One roll places every ranged stat at the same point between its bounds
        int roll = GameCanvas.nextRandom(100);
        // Column 0 of the kind/variant row is a row number into table 9; columns 1, 3, 4 and 2 are
        // used the same way for tables 10, 12, 13 and 11 below.
        int row = GameCanvas.readInt(17, this.kind, this.variant, 0);
        int value = GameCanvas.readInt(17, 9, row, 1);
        int limit = GameCanvas.readInt(17, 9, row, 0);
        // A stat is set only when the upper bound is at least the lower one; otherwise it keeps
        // its previous value. Example: bounds 100 and 200 with a roll of 30 give 100 + 30*100/100
        // = 130.
        if (limit >= value) {
            this.maxSpeed = value + roll * (limit - value) / 100;
        }
        value = GameCanvas.readInt(17, 9, row, 6);
        limit = GameCanvas.readInt(17, 9, row, 5);
        if (limit >= value) {
            this.turnRate = value + roll * (limit - value) / 100;
        }
        value = GameCanvas.readInt(17, 9, row, 3);
        limit = GameCanvas.readInt(17, 9, row, 2);
        if (limit >= value) {
            this.acceleration = value + roll * (limit - value) / 100;
        }
        this.braking = GameCanvas.readInt(17, 9, row, 4);
        row = GameCanvas.readInt(17, this.kind, this.variant, 1);
        value = GameCanvas.readInt(17, 10, row, 1);
        limit = GameCanvas.readInt(17, 10, row, 0);
        if (limit >= value) {
            this.homeHeight = value + roll * (limit - value) / 100;
        }
        // Height starts at homeHeight, which state 4 steers back to and condition 8 compares
        // against.
        this.height = this.homeHeight;
        row = GameCanvas.readInt(17, this.kind, this.variant, 3);
        this.moveSpeed = GameCanvas.readInt(17, 12, row, 4);
        value = GameCanvas.readInt(17, 12, row, 3);
        this.turnLimit = GameCanvas.readInt(17, 12, row, 2);
        this.lift = GameCanvas.readInt(17, 12, row, 0);
        this.swayStep = GameCanvas.readInt(17, 12, row, 1);
        // speed is the length of the vector formed by column 3 and turnLimit, so 3 and 4 give 5;
        // states 3 and 4 move at this speed.
        this.speed = GameCanvas.isqrt(value * value + this.turnLimit * this.turnLimit);
        row = GameCanvas.readInt(17, this.kind, this.variant, 4);
        // Times are stored in milliseconds and turned into update ticks at 15 per second, so 2000
        // becomes 30.
        this.holdTime = GameCanvas.readInt(17, 13, row, 0) * 15 / 1000;
        this.lungeTime = GameCanvas.readInt(17, 13, row, 5) * 15 / 1000;
        this.thinkTime = GameCanvas.readInt(17, 13, row, 7) * 15 / 1000;
        this.pauseTime = GameCanvas.readInt(17, 13, row, 3) * 15 / 1000;
        this.restTime = GameCanvas.readInt(17, 13, row, 4) * 15 / 1000;
        this.farRange = GameCanvas.readInt(17, 13, row, 6) * 15 / 1000;
        this.waitMin = GameCanvas.readInt(17, 13, row, 2) * 15 / 1000;
        this.waitMax = GameCanvas.readInt(17, 13, row, 1) * 15 / 1000;
        value = GameCanvas.readInt(17, this.kind, this.variant, 2);
        this.size = GameCanvas.readInt(17, 11, value, 1);
        this.radius = GameCanvas.readInt(17, 11, value, 2);
        this.weight = GameCanvas.readInt(17, 11, value, 4);
        this.tier = GameCanvas.readInt(17, 11, value, 3);
        // The think timer uses thinkTime, so the times must be loaded before it is reset.
        this.resetThinkTimer();
        this.resetState();
    }

    final void resetState() {
        // The starting state comes from column 5 of the kind/variant row; it is assigned directly
        // rather than through setState, so no entry or exit work runs.
        this.state = GameCanvas.readInt(17, this.kind, this.variant, 5);
        this.active = true;
        this.alerted = false;
        this.evading = false;
        this.fleeing = false;
        this.resting = false;
    }

    final int getMaxSpeed() {
        return this.maxSpeed;
    }

    final int getTurnRate() {
        return this.turnRate;
    }

    final int getSensorRange() {
        return this.sensorRange;
    }

    final int getHeight() {
        return this.height;
    }

    final int getHeading() {
        return this.heading;
    }

    final int getPosX() {
        return this.posX;
    }

    private void resetThinkTimer() {
        this.thinkTimer = this.thinkTime;
    }

    final void setPolar(int distance, int heading) {
        this.distance = distance;
        this.heading = heading;
        this.updatePosition();
    }

    /**
     * Raising the alert switches to state 6 already resting; clearing it changes only the flag.
     */
    final void setAlerted(boolean alerted) {
        this.alerted = alerted;
        if (this.alerted) {
            this.setState(6);
            this.resting = true;
        }
    }

    final void setActive(boolean active) {
        this.active = active;
    }

    final void setVisible(boolean visible) {
        this.visible = visible;
    }

    final void updatePosition() {
        // Polar to Cartesian, trig values are 14-bit fixed point
        this.posX = this.distance * GameCanvas.cosDeg(this.heading) >> 14;
        this.posY = this.distance * GameCanvas.sin(this.heading) >> 14;
    }

    private void updatePolar() {
        // Rebuilds the polar form after a Cartesian move so that distance and heading keep
        // matching posX and posY.
        this.heading = GameCanvas.atan2(this.posX, this.posY);
        this.distance = GameCanvas.vectorLength(this.posX, this.posY);
    }

    private void move(int amount) {
        // Steps along targetHeading, not the current heading, with the amount scaled by 14-bit
        // trig values.
        int dx = amount * GameCanvas.cosDeg(this.targetHeading) >> 14;
        int dy = amount * GameCanvas.sin(this.targetHeading) >> 14;
        this.posX += dx;
        this.posY += dy;
        this.updatePolar();
    }

    private static int normalizeAngle(int angle, int delta) {
        // Wraps the sum into 0..359; Java % keeps the sign, so 10 + (-90) = -80 becomes 280.
        if ((angle = (angle + delta) % 360) < 0) {
            angle += 360;
        }
        return angle;
    }

    private void setState(int newState) {
        // Exit work for the old state runs first: leaving 4 zeroes the lunge timer and clears
        // visible, and leaving 5 clears fleeing. Entry work runs even when the new state equals
        // the old one.
        switch (this.state) {
            case 4: {
                this.lungeTimer = 0;
                this.visible = false;
                break;
            }
            case 5: {
                this.fleeing = false;
            }
        }
        this.state = newState;
        switch (this.state) {
            case 2: {
                this.resetThinkTimer();
                return;
            }
            case 5: {
                // Entering 5 snaps the agent onto the target's position and height and starts the
                // hold countdown.
                this.waitCounter = this.holdTime;
                this.height = GameCanvas.targetHeight;
                GameCanvas.updateTarget();
                this.posX = GameCanvas.targetX;
                this.posY = GameCanvas.targetY;
                this.updatePolar();
                return;
            }
            case 6: {
                this.wobble = 0;
                this.chooseRestTime();
                this.chooseWaitTime();
                return;
            }
        }
        switch (this.state) {
            case 4: {
                this.lungeTimer = this.lungeTime;
                return;
            }
            case 9: {
                // Entering 9 puts the agent at the origin with heading 0.
                this.setPolar(0, 0);
                return;
            }
        }
    }

    final void updateAI() {
        // Only the first table entry for the current state is evaluated;
        // its first transition whose conditions all hold is taken
        int listRef = GameCanvas.readInt(17, this.kind, this.variant, 7);
        // The lookups chain: kind/variant column 7 leads through table 7 to the state list. Each
        // entry's column 1 leads through table 6 to its transitions, and each transition's column
        // 1 leads through table 5 to condition entries, whose type comes from table 4.
        int listId = GameCanvas.readInt(17, 7, listRef, 0);
        int listLen = GameCanvas.countEntries(17, listId);
        for (int entry = 0; entry < listLen; ++entry) {
            int fromState = GameCanvas.readInt(17, listId, entry, 0);
            if (fromState != this.state) continue;
            int transitionRef = GameCanvas.readInt(17, listId, entry, 1);
            int transitionList = GameCanvas.readInt(17, 6, transitionRef, 0);
            int transitionCount = GameCanvas.countEntries(17, transitionList);
            int nextState = -1;
            for (int transition = 0; transition < transitionCount; ++transition) {
                int conditionRef = GameCanvas.readInt(17, transitionList, transition, 1);
                int conditionList = GameCanvas.readInt(17, 5, conditionRef, 0);
                int conditionCount = GameCanvas.countEntries(17, conditionList);
                boolean allMet = true;
                for (int condition = 0; condition < conditionCount; ++condition) {
                    int conditionEntry = GameCanvas.readInt(17, conditionList, condition, 0);
                    int typeId = GameCanvas.readInt(17, 4, conditionEntry, 0);
                    boolean met;
                    switch (typeId) {
                        case 0: {
                            met = this.canSeeTarget();
                            break;
                        }
                        case 1: {
                            // Met while the target is not within 8000 units and a height
                            // difference of 500.
                            met = !this.isTargetInRange(8000, 500);
                            break;
                        }
                        case 2: {
                            met = this.visible;
                            break;
                        }
                        case 3: {
                            met = this.fleeing;
                            break;
                        }
                        case 4: {
                            met = !this.fleeing;
                            break;
                        }
                        case 5: {
                            met = this.alerted;
                            break;
                        }
                        case 6: {
                            met = !this.alerted && !this.evading;
                            break;
                        }
                        case 7: {
                            met = this.evading;
                            break;
                        }
                        case 8: {
                            // Met once the lunge time has run out and height is back at
                            // homeHeight.
                            met = this.lungeTimer <= 0 && this.height == this.homeHeight;
                            break;
                        }
                        default: {
                            met = false;
                        }
                    }
                    if (met) continue;
                    allMet = false;
                    break;
                }
                if (!allMet) continue;
                nextState = GameCanvas.readInt(17, transitionList, transition, 0);
                break;
            }
            if (nextState != -1) {
                this.setState(nextState);
            }
            break;
        }
        // Per-state movement runs on every call after any transition; states without a case here
        // do nothing.
        switch (this.state) {
            case 0x2: {
                // The timer is tested before the decrement, so a decision is made once it is
                // already 0 or below, and it then restarts from thinkTime.
                if (this.thinkTimer-- <= 0) {
                    int roll = GameCanvas.nextRandom(100);
                    // Beyond 40000 the agent points back toward the origin, and a player agent
                    // within 5000 points straight outward. Otherwise a roll under 75 turns the
                    // agent by nextRandom(180) minus 90, and other rolls keep its course.
                    if (this.distance >= 40000) {
                        this.targetHeading = SteeringAgent.normalizeAngle(this.heading, 180);
                    } else if (this.isPlayer && this.distance <= 5000) {
                        this.targetHeading = this.heading;
                    } else if (roll < 75) {
                        int turn = GameCanvas.nextRandom(180);
                        turn -= 90;
                        this.targetHeading = SteeringAgent.normalizeAngle(this.targetHeading, turn);
                    }
                    this.resetThinkTimer();
                }
                this.move(this.moveSpeed);
                return;
            }
            case 0x3: {
                GameCanvas.updateTarget();
                int dx = GameCanvas.targetX - this.posX;
                int dy = GameCanvas.targetY - this.posY;
                int dist = GameCanvas.isqrt(dx * dx + dy * dy);
                int climb = GameCanvas.targetHeight - this.height;
                this.targetHeading = GameCanvas.atan2(dx, dy);
                // Splits speed between ground and height by the pitch toward the target, and caps
                // both parts at what is left so the agent never overshoots. Example: a target 40
                // away at the same height gives pitch 0 and forward equal to speed, but the step
                // is capped at 40.
                int pitch = GameCanvas.atan2(dist, climb);
                int forward = this.speed * GameCanvas.cosDeg(pitch) >> 14;
                int vertical = this.speed * GameCanvas.sin(pitch) >> 14;
                int step = Math.min(forward, dist);
                if (vertical > 0) {
                    vertical = Math.min(vertical, climb);
                } else if (vertical < 0) {
                    vertical = Math.max(vertical, climb);
                }
                this.height += vertical;
                this.move(step);
                // Getting within 50 in both distance and height sets fleeing. Clearing active
                // keeps this from repeating and makes canSeeTarget false.
                if (this.active && this.isTargetInRange(50, 50)) {
                    this.active = false;
                    this.fleeing = true;
                }
                return;
            }
            case 0x4: {
                --this.lungeTimer;
                // Height returns to homeHeight by at most turnLimit per call, so a height 30 below
                // with turnLimit 10 takes three calls.
                int diff = this.homeHeight - this.height;
                if (diff > 0) {
                    this.height += Math.min(diff, this.turnLimit);
                } else if (diff < 0) {
                    this.height += Math.max(diff, -this.turnLimit);
                }
                this.move(this.speed);
                return;
            }
            case 0x5: {
                // The agent holds in place, and fleeing ends when the hold count set on entry runs
                // out.
                if (--this.waitCounter <= 0) {
                    this.fleeing = false;
                }
                break;
            }
            case 0x6: {
                // Alternates a resting phase timed by restTimer with a non-resting phase timed by
                // restCounter. Each rest that ends shortens pauseTime by 2, down to 10, and each
                // rest that starts lengthens restTime by 2; pauseTime 14 goes to 12, then 10, and
                // then stays.
                this.height = GameCanvas.targetHeight;
                if (this.resting) {
                    --this.restTimer;
                    if (this.restTimer <= 0) {
                        this.resting = false;
                        this.restCounter = (this.restTime >> 1) + GameCanvas.nextRandom(this.restTime >> 1);
                        if (this.pauseTime > 10) {
                            this.pauseTime -= 2;
                            this.pauseTime = Math.max(this.pauseTime, 10);
                        }
                    }
                } else {
                    --this.restCounter;
                    if (this.restCounter <= 0) {
                        this.resting = true;
                        this.chooseRestTime();
                        this.restTime += 2;
                    }
                }
                if (!this.resting) break;
                GameCanvas.nextRandom(100);
                // Sway happens only while resting; each time the wait runs out the sway direction
                // reverses and a new wait is picked.
                if (this.waitTimer-- <= 0) {
                    this.swayStep = -this.swayStep;
                    this.chooseWaitTime();
                }
                // Sway stays within 50..130 degrees
                if (this.heading <= 50 && this.swayStep < 0 || this.heading >= 130 && this.swayStep > 0) break;
                // wobble collects swayStep and the heading moves by whole fifteenths of it,
                // keeping the remainder, so wobble 0 with swayStep 20 turns the heading by 1 and
                // leaves 5.
                this.wobble += this.swayStep;
                this.heading += this.wobble / 15;
                this.wobble %= 15;
                this.updatePosition();
                break;
            }
        }
    }

    final boolean canSeeTarget() {
        // Default sight is 2500 across and 500 in height; agents whose tier equals keenTier see
        // 8000 and 1500. Nothing is seen while a fought slot is set or the agent is inactive.
        int range = 2500;
        int heightTolerance = 500;
        if (this.tier == GameCanvas.keenTier) {
            range = 8000;
            heightTolerance = 1500;
        }
        if (GameCanvas.getFoughtSlot() == -1 && this.active && this.isTargetInRange(range, heightTolerance)) {
            return true;
        }
        return false;
    }

    final boolean isTargetInRange(int radius, int heightTolerance) {
        if (this.isWithinRadius(radius)) {
            // Checks the horizontal radius first, then requires a height difference strictly under
            // the tolerance; a negative targetHeight always fails.
            int heightDiff = Math.abs(this.height - GameCanvas.targetHeight);
            if (GameCanvas.targetHeight >= 0 && heightDiff < heightTolerance) {
                return true;
            }
        }
        return false;
    }

    final boolean isWithinRadius(int radius) {
        GameCanvas.updateTarget();
        // Checks a square box first so isqrt runs only for nearby targets; the box test uses < but
        // the distance test allows exactly radius.
        int dx = Math.abs(GameCanvas.targetX - this.posX);
        int dy = Math.abs(GameCanvas.targetY - this.posY);
        if (GameCanvas.targetHeight >= 0 && dx < radius && dy < radius) {
            int dist = GameCanvas.isqrt(dx * dx + dy * dy);
            if (dist <= radius) {
                return true;
            }
        }
        return false;
    }

    final boolean isResting() {
        return this.resting;
    }

    final boolean isFleeing() {
        return this.fleeing;
    }

    private void chooseRestTime() {
        // Rest lasts half of pauseTime plus nextRandom of the other half, so pauseTime 20 gives 10
        // + nextRandom(10).
        this.restTimer = (this.pauseTime >> 1) + GameCanvas.nextRandom(this.pauseTime >> 1);
    }

    private void chooseWaitTime() {
        // The wait is waitMin plus nextRandom of the gap up to waitMax.
        this.waitTimer = this.waitMin + GameCanvas.nextRandom(this.waitMax - this.waitMin);
    }
}
