package app.heartbeat;

/**
 * This interface holds a single method to retrieve which kind of heartbeat is due.
 */
public interface HeartBeatInfo {

  /**
   * Returns if and what kind of heartbeat is due.
   *
   * @param heartBeatTag a tag for the component that wants their own heartbeat.
   * @return a heartbeat result.
   */
  HeartBeatResult getHeartBeatResult(String heartBeatTag);

  /**
   * HeartBeat result.
   */
  enum HeartBeatResult {
    /**
     * Codes are fixed values: COMBINED (3) equals SDK (1) plus GLOBAL (2). Keep that sum if codes
     * change.
     */
    NONE(0), SDK(1), GLOBAL(2), COMBINED(3);

    private final int code;

    HeartBeatResult(int code) {
      this.code = code;
    }

    public int getCode() {
      return code;
    };
  }
}
