/*
 * Decides which heartbeat is due. It asks HeartBeatStore, obtained for the given context, whether
 * an SDK beat for the tag and a global beat are due, then folds both answers into one result.
 * getComponent registers the class with the components framework, requiring a Context and building
 * it through HeartBeatInfoFactory.
 */
package app.heartbeat;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

public class HeartBeatInfoImpl implements HeartBeatInfo {
  private HeartBeatStore storage;

  HeartBeatInfoImpl(Context context) {
    this.storage = HeartBeatStore.getInstance(context);
  }

  public static Component<HeartBeatInfo> getComponent() {
    Component.Builder builder = Component.builder(HeartBeatInfo.class);
    builder.add(Dependency.required(Context.class));
    builder.factory(HeartBeatInfoFactory.getInstance());
    return builder.build();
  }

  @Override
  public HeartBeatResult getHeartBeatResult(String heartBeatId) {
    // Both checks use one timestamp. The order gives COMBINED (3) when both are due, then GLOBAL
    // (2), then SDK (1), and otherwise NONE (0).
    long now = System.currentTimeMillis();
    boolean shouldSendSdkBeat = storage.shouldSendSdkHeartBeat(heartBeatId, now);
    boolean shouldSendGlobalBeat = storage.shouldSendGlobalHeartBeat(now);
    if (shouldSendSdkBeat && shouldSendGlobalBeat) {
      return HeartBeatResult.COMBINED;
    } else if (shouldSendGlobalBeat) {
      return HeartBeatResult.GLOBAL;
    } else if (shouldSendSdkBeat) {
      return HeartBeatResult.SDK;
    } else {
      return HeartBeatResult.NONE;
    }
  }
}
