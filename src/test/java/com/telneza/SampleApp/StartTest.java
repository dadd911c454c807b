package com.telneza.SampleApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.telneza.GameTestBase;
import com.telneza.Kickoff.ContextManager;

import org.junit.Test;

public class StartTest extends GameTestBase {
    @Test
    public void launchInitializesTheEngineOnce() {
        assertEquals("[init(), initJNI()]", engine().toString());
        assertSame(activity, ContextManager.getActivity());
    }
}
