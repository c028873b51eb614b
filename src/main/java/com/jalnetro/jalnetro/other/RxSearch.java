/*
 * Builds an RxJava 1 Observable with Observable.create and an Emitter. Each subscription registers
 * its own TextWatcher, and only afterTextChanged emits, carrying the whole current text rather
 * than the changed part.
 */
package com.jalnetro.jalnetro.other;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import rx.Emitter;
import rx.Observable;
import rx.functions.Action1;
import rx.functions.Cancellable;

/**
 * Turns the text of an EditText into a stream: the current text when subscribed, then every
 * change. The watcher is removed when the subscription ends.
 */
public class RxSearch {

    public static Observable<String> fromSearchView(final EditText editText) {
        // LATEST keeps only the newest string when the subscriber lags, dropping the intermediate
        // texts.
        return Observable.create(new Action1<Emitter<String>>() {
            @Override
            public void call(final Emitter<String> emitter) {
                final TextWatcher watcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        emitter.onNext(s.toString());
                    }
                };
                // Cancellation is set before the watcher is added, so unsubscribing at any later
                // point removes the listener from the EditText.
                emitter.setCancellation(new Cancellable() {
                    @Override
                    public void cancel() {
                        editText.removeTextChangedListener(watcher);
                    }
                });
                editText.addTextChangedListener(watcher);
                // Emitted after the watcher is attached, so no edit falls between this first value
                // and the change events.
                emitter.onNext(editText.getText().toString());
            }
        }, Emitter.BackpressureMode.LATEST);
    }
}
