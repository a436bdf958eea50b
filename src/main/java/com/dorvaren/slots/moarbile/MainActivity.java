package com.dorvaren.slots.moarbile;

import android.app.Activity;
import android.os.Bundle;

import com.jalvedex.base.EngineConfig;
import com.jalvedex.base.EngineManager;
import com.jalvedex.billing.PPYBilling15;
import com.jalvedex.billing.PPYBillingManager;
import com.jalvedex.utils.LogUtils;

/**
 * The launcher: starts the engine from game.config and sets up the billing of its store.
 */
public class MainActivity extends Activity {
  /** No sign-in is in these files: this is the player id that the billing stores under. */
  private static final int PLAYER_ID = 1;

  private PPYBilling15 billing;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    try {
      EngineManager.initialize(this);
    } catch (Exception e) {
      LogUtils.e(e.getMessage());
      finish();
      return;
    }
    LogUtils.i("engine started: base_url %s, script %s, store %s", EngineConfig.BASE_URL,
        EngineConfig.SCRIPT_NAME, PPYBillingManager.SOURCE);
    billing = PPYBillingManager.createBilling(this);
    billing.initPurchaseDB(PLAYER_ID);
    LogUtils.i("billing %s set up for player %d", billing.getClass().getSimpleName(), PLAYER_ID);
  }

  @Override
  protected void onDestroy() {
    if (billing != null) {
      billing.clean();
    }
    EngineManager.destroy();
    LogUtils.i("engine destroyed");
    super.onDestroy();
  }
}
