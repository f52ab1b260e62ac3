/*
 * Runnable that applies a boolean chosen by kind. Kind 0 handles a strength report for
 * ScreenService: it clears running and acts further only in direct mode when the flag differs from
 * internetReachable. It then either starts the photo fetch or pauses playback and leaves the screen
 * modes, and finally rebuilds and pushes the status.
 */
package app.car.ui;

import android.content.SharedPreferences;
import android.os.SystemClock;

import com.obtevan.kalaamscar.screen.ScreenService;


public final class StateTask implements Runnable {
    public final int kind;
    public final Object target;
    public final boolean flag;

    public StateTask(int kind, Object target, boolean flag) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ScreenService screenService = (ScreenService) this.target;
                boolean strong = this.flag;
                screenService.internetChecking = false;
                if (screenService.direct && strong != screenService.internetReachable) {
                    screenService.internetReachable = strong;
                    if (strong) {
                        SharedPreferences sharedPreferences = screenService.getSharedPreferences("link", 0);
                        String photosUrl = "";
                        String stored = sharedPreferences.getString("photosUrl", "");
                        if (stored != null) {
                            photosUrl = stored;
                        }
                        // The fetch runs on a new thread through ServiceTextTask kind 3. It starts
                        // only when a photos URL is stored and no photos are loaded yet; a null
                        // from getString counts as empty.
                        if (photosUrl.length() > 0 && screenService.photoList.isEmpty()) {
                            new Thread(new ServiceTextTask(photosUrl, screenService, 3)).start();
                        }
                    } else {
                        if (screenService.radioWanted) {
                            screenService.handleLocalCommand("pause");
                        }
                        // Losing strength pauses playback and moves any layout in NEEDS_INTERNET to
                        // dash; other layouts are kept.
                        if (ScreenService.NEEDS_INTERNET.contains(screenService.layout)) {
                            screenService.layout = "dash";
                        }
                    }
                    screenService.navState = screenService.buildStatus(SystemClock.elapsedRealtime());
                    screenService.notifyScreens();
                }
                return;
        }
    }
}
