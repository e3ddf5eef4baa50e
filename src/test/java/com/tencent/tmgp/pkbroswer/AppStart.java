package com.tencent.tmgp.pkbroswer;

import org.junit.Test;

/**
 * Starts the app as Android would: the launcher, its permission answer, then the game activity,
 * until the game page is loaded. Run with: mvn -q test -Dtest=AppStart
 */
public class AppStart extends Shell {

    @Test
    public void startTheApp() throws Exception {
        launch(true);
        System.out.println("page loaded: " + gameUrl);
    }
}
