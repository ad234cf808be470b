// drives the player's kart with the phone's keys: UP held, LEFT/RIGHT toward the next gate
final class Driver {
    static Object kart() throws Exception {
        // Slot 0 of RaceScreen.karts is the player's kart.
        return ((Object[]) Phone.stat("RaceScreen", "karts"))[0];
    }

    // one steering decision; returns the key now held for turning, 0 for none
    static int steer(Object kart, int held) throws Exception {
        // Reads the kart's own fields and aims at the middle of its next gate, as the kart's
        // autopilot does.
        int gate = Phone.num(kart, "nextGate") % 20;
        int[][] gx = (int[][]) Phone.get(kart, "gateX");
        int[][] gy = (int[][]) Phone.get(kart, "gateY");
        double dx = (gx[gate][0] + gx[gate][1]) / 2.0 - Phone.num(kart, "x");
        double dy = (gy[gate][0] + gy[gate][1]) / 2.0 - Phone.num(kart, "y");
        // atan2(dx, -dy) gives the angle clockwise from north with y pointing down. Dividing by
        // 22.5 degrees and rounding picks the nearest of the 16 headings; for example dx 10, dy 0
        // gives 4, east. The added 16 keeps negative angles in range.
        int want = (int) Math.round(Math.atan2(dx, -dy) / (Math.PI / 8) + 16) % 16;
        int turn = (want - Phone.num(kart, "heading") + 16) % 16;
        int key = turn == 0 ? 0 : turn <= 8 ? Phone.RIGHT : Phone.LEFT;
        // A held turn key is released only when the wanted turn changes, so the same key is not
        // pressed again on each poll.
        if (held != 0 && held != key) {
            Phone.release(held);
        }
        if (key != 0 && key != held) {
            Phone.press(key);
        }
        return key;
    }

    // drives until the race screen leaves the given state
    static void driveWhile(Object race, int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        int held = 0;
        Phone.press(Phone.UP);
        try {
            while (Phone.num(race, "state") == state) {
                if (System.currentTimeMillis() > end) {
                    // On timeout the error lists each kart's position, gate and lap, stopping at
                    // the first empty slot.
                    StringBuffer karts = new StringBuffer();
                    Object[] all = (Object[]) Phone.stat("RaceScreen", "karts");
                    for (int i = 0; i < all.length && all[i] != null; i++) {
                        karts.append(" [" + Phone.num(all[i], "x") + "," + Phone.num(all[i], "y") + " gate "
                                + Phone.num(all[i], "nextGate") + " lap " + Phone.num(all[i], "lapsDone") + "]");
                    }
                    throw new AssertionError("still in state " + state + karts);
                }
                held = steer(kart(), held);
                // Polls about every 50 ms; the kart turns one step per tick.
                Thread.sleep(50);
            }
        } finally {
            // Releases every key so the next test starts with none held.
            Phone.release(Phone.UP);
            if (held != 0) {
                Phone.release(held);
            }
        }
    }
}
