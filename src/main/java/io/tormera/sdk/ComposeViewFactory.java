/*
 * Component that builds a ContentView for a Context and composes its content from a Boolean State,
 * passing user clicks out as ClickAction values.
 */
package io.tormera.sdk;

import android.content.Context;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.State;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface ComposeViewFactory extends Component {
    public abstract ContentView createView(Context context);

    public abstract void composeContent(State<Boolean> state,
            Function1<? super ClickAction, Unit> onAction,
            Composer composer, int changed);
}
