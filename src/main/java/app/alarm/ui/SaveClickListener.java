/*
 * Validates and saves the editor's input when the positive button is pressed. It reads the widgets
 * and mode from its EditorShowListener owner and the color from BookmarkEditor.selectedColor. Mode
 * 0 inserts a new item and mode 1 updates the edited one. Each success dispatches an event and
 * dismisses the dialog, while a failure leaves the dialog open.
 */
package app.alarm.ui;

import android.content.DialogInterface;
import android.view.View;

import app.model.AppEvents;
import app.model.TimedItem;

import res.StringIds;

class SaveClickListener implements View.OnClickListener {
        final EditorShowListener owner;
        final DialogInterface dialog;

        SaveClickListener(EditorShowListener owner, DialogInterface dialog) {
            this.owner = owner;
            this.dialog = dialog;
        }

        @Override
        public void onClick(View view) {
            // A blank or whitespace-only title shows an error on the field and keeps the dialog
            // open.
            if(owner.text.getText().toString().trim().isEmpty()) {
                owner.text.setError(owner.activity.getString(StringIds.field_required));
                return;
            }

            if(owner.mode == 0){
                TimedItem timedItem = new TimedItem();
                timedItem.title = owner.text.getText().toString().trim();
                timedItem.color = BookmarkEditor.selectedColor;
                timedItem.count = 0;
                // Timestamps are epoch seconds cast to int.
                timedItem.timestamp = (int) (System.currentTimeMillis()/1000L);
                timedItem.timestampAlt = (int) (System.currentTimeMillis()/1000L);

                // A negative id from insert counts as failure and returns without dismissing.
                int id = (int) owner.dataManager.insert(timedItem);
                if(id < 0)
                    return;
                timedItem.id = id;

                if(owner.dispatcher != null){
                    AppEvents.InsertEvent event = new AppEvents.InsertEvent(6, timedItem);
                    owner.dispatcher.dispatch(event);
                }
                dialog.dismiss();
            }
            else if(owner.mode == 1){
                // Compares the untrimmed text with the stored title, and dismisses without writing
                // when neither title nor color changed. Mode 1 requires item to be non-null.
                if(owner.text.getText().toString().equals(owner.item.title) && owner.item.color == BookmarkEditor.selectedColor) {
                    dialog.dismiss();
                    return;
                }

                TimedItem timedItem = new TimedItem();
                timedItem.id = owner.item.id;
                timedItem.title = owner.text.getText().toString().trim();
                timedItem.color = BookmarkEditor.selectedColor;
                timedItem.timestamp = (int) (System.currentTimeMillis()/1000L);

                int i = owner.dataManager.update(timedItem);
                // Only a positive affected-row count dispatches and dismisses.
                if(i > 0) {
                    if(owner.dispatcher != null){
                        AppEvents.UpdateEvent event = new AppEvents.UpdateEvent(6, timedItem);
                        owner.dispatcher.dispatch(event);
                    }
                    dialog.dismiss();
                }
            }
        }
    }
