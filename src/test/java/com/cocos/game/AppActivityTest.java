/*
 * Checks the launched activity answers the bridge: fixed version and channel values, and a music
 * play that reports suspended at once and prepared after the 100 ms prepare time Runner.launch
 * sets.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class AppActivityTest extends AppTest {
    @Test
    public void startedActivityAnswersTheBridge() throws Exception {
        assertEquals(1, NativeMedia.version());
        assertEquals(3, AssetProtection.channel());
        assertEquals(List.of("'m1',{'type':'suspended','active':false}"),
            send(NativeMediaTest.MUSIC));
        assertEquals("'m1',{'type':'prepared','duration':5000}", after(100).get(0));
    }
}
