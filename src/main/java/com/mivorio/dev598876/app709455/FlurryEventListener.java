package com.mivorio.dev598876.app709455;

/**
 * The listener MivorioApplication hands to analytics when it starts them. The app reacts to no
 * analytics callback, so it holds no members.
 */
public class FlurryEventListener {
}
