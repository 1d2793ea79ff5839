package com.dj.musik.remix.munduralon.viral.mothere;

final class Audio550588_ShowTrackInfo implements Runnable {
	
	final AudioItem item;
	final Audio550588 outer;
	
	Audio550588_ShowTrackInfo(Audio550588 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.resetDialogState();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
