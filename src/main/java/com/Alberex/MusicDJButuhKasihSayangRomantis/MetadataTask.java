package com.Alberex.MusicDJButuhKasihSayangRomantis;

import android.os.AsyncTask;

/**
 * Base of the track info lookups (StreamInfoTask, AssetInfoTask, MetadataFetcher): each reads one
 * source in the background and hands the result to its listener on the main thread. The screens
 * keep the running one so they can cancel it.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
