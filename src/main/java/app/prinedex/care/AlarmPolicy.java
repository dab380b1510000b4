package app.prinedex.care;

final class AlarmPolicy {
    /**
     * Two hours past its due time an alarm no longer rings, the same window that replace() keeps.
     */
    static boolean expired(long dueAt, long now) { return now > dueAt + 7_200_000L; }
    /**
     * An unanswered ring (round counts the missed rings before it) rings again five minutes on,
     * like a manual snooze, three times at most. 0 means no retry, also when the retry would come
     * after the expiry.
     */
    static long retryAt(long dueAt, long now, int round) {
        long next = now + 300_000L;
        return round >= 3 || expired(dueAt, next) ? 0L : next;
    }
    private AlarmPolicy() {}
}
