package com.dj.musik.remix.munduralon.viral.mothere;

/**
 * The second audio screen: it opens as the same screen as Audio617798, with that screen's list,
 * controls and track info.
 */
public class Audio550588 extends Audio617798 {
}
