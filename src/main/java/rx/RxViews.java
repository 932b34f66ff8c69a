package rx;

import android.view.View;

import com.jakewharton.rxbinding2.view.RxView;

import io.reactivex.Observable;

/** Click stream of a view, emitting the clicked view. */
public final class RxViews {

    private RxViews() {
    }

    public static Observable<View> clicks(View view) {
        return RxView.clicks(view).map(o -> view);
    }
}
