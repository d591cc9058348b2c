package androidx.camera.lifecycle;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.concurrent.futures.ResolvableFuture;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for CameraX's ProcessCameraProvider: binds use cases to stand-in cameras that see the picture
 * setPicture hands in.
 */
public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();
    private static Bitmap picture;
    private final List<Camera> cameras = new ArrayList<>();

    /**
     * The future is done at once, whereas CameraX's completes after camera initialisation.
     */
    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        ResolvableFuture<ProcessCameraProvider> future = ResolvableFuture.create();
        future.set(INSTANCE);
        return future;
    }

    /**
     * A run's one call to feed the cameras: the picture every camera, bound now or later, sees (null: none).
     */
    public static void setPicture(Bitmap picture) {
        ProcessCameraProvider.picture = picture == null ? null : picture.copy(Bitmap.Config.ARGB_8888, false);
        for (Camera camera : INSTANCE.cameras) {
            camera.setPicture(ProcessCameraProvider.picture);
        }
    }

    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        // Frames may start at once, whatever the owner's state. CameraX runs use cases only while
        // the lifecycle is started.
        Camera camera = new Camera(selector, picture, useCases);
        cameras.add(camera);
        owner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY && cameras.remove(camera)) camera.unbind();
        });
        return camera;
    }

    public void unbindAll() {
        for (Camera camera : cameras) {
            camera.unbind();
        }
        cameras.clear();
    }
}
