package com.dj.musik.remix.munduralon.viral.mothere;

final class Audio550588_TrackDetailsCallback implements TrackDetailsCallback {
	
	final AudioItem item;
	final Audio550588 outer;
	
	Audio550588_TrackDetailsCallback(Audio550588 audio550588, AudioItem item) {
		this.outer = audio550588;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(TrackDetails details) {
		// Removes dialog 3 before dialog 2 with the details is shown.
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.trackInfoTitle = item.title;
		if (details != null) {
			outer.trackInfoArtist = details.artist;
			outer.trackInfoAlbum = details.album;
			outer.trackInfoYear = details.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfo();
		outer.showingTrackInfo = true; 
		outer.resetDialogState();
		// Fields are filled and refreshed before showDialog so the dialog shows this track.
		outer.showDialog(2);
	}
	
}
