package cz.dorvezo.softphone.call.dialog;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import cz.dorvezo.commons.Disposable;
import cz.dorvezo.commons.DisposableHolder;
import cz.dorvezo.commons.LifecycleDisposableHolder;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.provisioning.SDKListenersService;
import cz.dorvezo.startup.Embryo;

/**
 * Bottom-sheet dialog base that ties disposables to the fragment's lifecycle. A subclass that
 * implements any SDK listener interface is registered here and stays registered until ON_DESTROY.
 */
public class BaseDialogFragment extends BottomSheetDialogFragment {

    private final LifecycleDisposableHolder mOnDestroyDisposer = LifecycleDisposableHolder.create(this, Lifecycle.Event.ON_DESTROY, LifecycleDisposableHolder.ReplayPolicy.MultiShot);
    /**
     * Unlike the other holders, this one is not bound to a lifecycle event; onDestroyView empties
     * it.
     */
    private final DisposableHolder mOnDestroyViewDisposer = new DisposableHolder();
    private final LifecycleDisposableHolder mOnStopDisposer = LifecycleDisposableHolder.create(this, Lifecycle.Event.ON_STOP, LifecycleDisposableHolder.ReplayPolicy.MultiShot);
    private final LifecycleDisposableHolder mOnPauseDisposer = LifecycleDisposableHolder.create(this, Lifecycle.Event.ON_PAUSE, LifecycleDisposableHolder.ReplayPolicy.MultiShot);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Register as SDK listener if this dialog implements any listener interface
        if (this instanceof Listeners.Any) {
            SDKListenersService listenersService = Embryo.getService(SDKListenersService.class);
            disposeWhenDestroyed(listenersService.register((Listeners.Any) this));
        }
        // The style must be set before the dialog is created, so it is set in onCreate.
        setStyle(BottomSheetDialogFragment.STYLE_NORMAL, R.style.CallInfoBottomSheetDialogTheme);

    }

    @Override
    public void onDestroyView() {
        // Disposed before super so view-scoped work ends while the view still exists.
        mOnDestroyViewDisposer.dispose();
        super.onDestroyView();
    }

    /**
     * Disposable will be disposed onDestroy
     *
     * @param disposable disposable to dispose
     */
    protected void disposeWhenDestroyed(Disposable disposable) {
        mOnDestroyDisposer.add(disposable);
    }

    /**
     * Adds the disposable to the view scoped holder
     *
     * @param disposable disposable to hold
     */
    protected void disposeWhenViewDestroyed(Disposable disposable) {
        mOnDestroyViewDisposer.add(disposable);
    }

    /**
     * Disposable will be disposed onStop
     *
     * @param disposable disposable to dispose
     */
    protected void disposeWhenStopped(Disposable disposable) {
        mOnStopDisposer.add(disposable);
    }

    /**
     * Disposable will be disposed onPause
     *
     * @param disposable disposable to dispose
     */
    protected void disposeWhenPaused(Disposable disposable) {
        mOnPauseDisposer.add(disposable);
    }
}
