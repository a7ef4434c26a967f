// A plain stand-in for Unity's own UnityPlayer (Unity's classes.jar), with only what the plug-in
// uses. It lets the plug-in build and run outside the engine; the jar leaves it out, since a game
// brings Unity's own.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    // The game's activity, which the host sets.
    public static Activity currentActivity;

    // Unity delivers the message to the named GameObject's method; the stand-in prints it.
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        // Nothing is delivered and no GameObject is looked up, so a wrong object or method name
        // goes unnoticed here, where in Unity the message would reach no method.
        System.out.println("UnitySendMessage " + gameObject + "." + methodName + "(\"" + message + "\")");
    }
}
