package com.zenlalio.cocoprin;

import android.hardware.Camera;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.server.StandInServer;

/**
 * The host's part under Robolectric: the stand-in server, the cameras and the media info that a
 * device would give. Used by the start and by the tests.
 */
public final class Host {

	private Host() {
	}

	public static void prepare() {
		StandInServer.start();
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	private static void addCamera(int id, int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = 90;
		ShadowCamera.addCameraInfo(id, info);
	}
}
