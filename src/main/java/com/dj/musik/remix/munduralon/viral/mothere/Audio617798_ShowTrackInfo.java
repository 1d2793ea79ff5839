package com.dj.musik.remix.munduralon.viral.mothere;

final class Audio617798_ShowTrackInfo implements Runnable {
	
	final AudioItem item;
	final Audio617798 outer;
	
	Audio617798_ShowTrackInfo(Audio617798 outer, AudioItem item) {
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
