/*
 * Implements a form point that sends selected point values to the server as a named telegram when
 * its button is tapped, and applies incoming telegrams with the same name to the open session.
 * Outgoing data is assembled in onClick. Incoming packets reach onPacket while the point is
 * registered as a server listener between start and finish. The point's own value records the
 * outcome of the last send or receive, and updateButtonLabelAndColour combines that value with the
 * transmit and receive flags to pick the button's label and tint.
 */
package com.quanolix.android.project;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.Button;

import com.quanolix.android.Application;
import com.quanolix.android.Language;
import com.quanolix.android.LowercaseStringCache;
import com.quanolix.android.MFCInputStream;
import com.quanolix.android.Packet;
import com.quanolix.android.Server;
import com.quanolix.android.Value;

import java.util.HashMap;
import java.util.Map;

public class TelegramPoint extends Point implements View.OnClickListener , Server.Listener {

    private String telegramName = "Telegram1";
    private boolean alerts = true;
    private boolean transmit = true;
    private boolean receive = false;
    private String checkPoint = "";
    private String[] points = null;
    private Button button = null;

    /**
     * Settings follow the base point fields in a fixed order: name, alerts, transmit, receive,
     * check point, then a counted list of point names to send.
     */
    public TelegramPoint(Project parent, MFCInputStream stream) throws Exception {
        super(parent, stream);

        telegramName = stream.readString();
        alerts = stream.readBool();
        transmit = stream.readBool();
        receive = stream.readBool();
        checkPoint = stream.readString();
        points = new String[stream.readCount()];
        for (int i = 0; i < points.length; ++i) {
            points[i] = stream.readString();
        }
    }

    @Override
    public View createView(Context context) {
        super.createView(context);

        // Button field and handler:

        button = new Button(context);
        // Tapping is wired only for transmitting points in editable projects; otherwise the
        // disabled button serves purely as a status label.
        if (transmit && !project.readOnly) {
            button.setOnClickListener(this);
        } else {
            button.setEnabled(false);
        }
        view.addView(button);
        // Runs after the button exists so that the label reflects the value already loaded.
        updateButtonLabelAndColour();

        return view;
    }

    public void destroyView() {
        super.destroyView();

        button = null;
    }

    @Override
    public void start() {
        super.start();

        Server server = Server.instance();
        if (server != null) server.addListener(this);
    }

    @Override
    public void finish() {
        Server server = Server.instance();
        // The listener is removed before the base finish, so no packet is handled once finishing
        // starts.
        if (server != null) server.removeListener(this);

        super.finish();
    }
    @Override
    protected boolean setValueInternal(Value value) {
        boolean changed = super.setValueInternal(value);
        // Only a real change refreshes the button, and the helper returns early when no button
        // exists.
        if (changed) {
            updateButtonLabelAndColour();
        }
        return changed;
    }

    // View.OnClickListener implementation:

    public void onClick(View view) {
        Server server = Server.instance(view.getContext());

        // Check server is connected.

        if (!server.isConnected()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(TelegramPoint.this.view.getContext());
            builder.setTitle(Language.get("Point.Telegram.AlertTitle"));
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setMessage(Language.getWithFormat("Point.Telegram.NotConnectedMessage", Application.getApplicationName()));
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            return;
        }

        // Assemble telegram data:

        HashMap<String,Value> data = new HashMap<String,Value>();
        // Keys are lowercase point names plus "telegramname". The entry "(GUID)" sends the current
        // session's GUID under "guid", and names with no matching point are left out.
        data.put("telegramname", Value.String(telegramName));
        for (String point: points) {
            if (point.equals("(GUID)")) {
                data.put("guid", Value.String(project.session.guid.toString()));
            } else {
                Point source = project.findPoint(point);
                if (source != null) data.put(LowercaseStringCache.LowercaseOf(point), source.value);
            }
        }

        // Send telegram:

        if (server.sendTelegram(project, data)) {
            if (alerts) {
                AlertDialog.Builder builder = new AlertDialog.Builder(TelegramPoint.this.view.getContext());
                builder.setTitle(Language.get("Point.Telegram.AlertTitle"));
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setMessage(Language.get("Point.Telegram.Sent"));
                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }
            // On success the point's value becomes the localized sent marker, which
            // updateButtonLabelAndColour counts as having a value. A failed send leaves the value
            // unchanged.
            setValue(Language.get("Point.Telegram.TelegramSentValue"));
        } else {
            if (alerts) {
                AlertDialog.Builder builder = new AlertDialog.Builder(TelegramPoint.this.view.getContext());
                builder.setTitle(Language.get("Point.Telegram.AlertTitle"));
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setMessage(Language.get("Point.Telegram.UnableToSend"));
                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }
        }
    }

    // Server.Listener implementation:

    @Override
    public boolean onPacket(Server server, MFCInputStream inputStream) throws Exception {
        // Returns false only for packets that are not data-channel packets. Every other path
        // returns true, including the ones that ignore the telegram.
        if (inputStream.readByte() != Packet.S2C_DATA_CHANNEL.code) return false;

        if (!receive) return true;

        if (project.session == null) return true;

        String s = inputStream.readPacketString();
        // The packet must name this project's path and unique number before any of its data is
        // used.
        if (!project.path.equals(s)) return true;

        int u = inputStream.readInt();
        if (project.getUnique() != u) return true;

        // Read and discarded so that the point count that follows is read from the right position.
        inputStream.readString();

        HashMap<String, Value> data = new HashMap<String,Value>();
        // Pairs are stored under lowercase names, the same way onClick builds its keys.
        int count = inputStream.readCount();
        while (count > 0) {
            String pointName = inputStream.readString();
            Value value = inputStream.readValue();
            data.put(LowercaseStringCache.LowercaseOf(pointName), value);
            count--;
        }

        Value telegramnameValue = data.get("telegramname");
        if (telegramnameValue == null) return true;

        // This name comparison is case-sensitive, unlike the check-point comparisons below.
        if (!(telegramName.equals(telegramnameValue.toString()))) return true;

        // With a check point set, the telegram applies only if its value for that point equals the
        // local one, ignoring case. The special name "(GUID)" compares the session GUID instead. A
        // telegram missing the checked entry is ignored.
        if (checkPoint.length() > 0) {
            Point point;
            if (checkPoint.equals("(GUID)")) {
                Value guidValue = data.get("guid");
                if (guidValue == null) return true;
                if (!(project.session.guid.toString().equalsIgnoreCase(guidValue.toString()))) return true;
            } else {
                Value receivedValue = data.get(LowercaseStringCache.LowercaseOf(checkPoint));
                if (receivedValue == null) return true;
                point = project.findPoint(checkPoint);
                if (point == null) return true;
                if (!(point.value.toString().equalsIgnoreCase(receivedValue.toString()))) return true;
            }
        }

        // All is well, update points with values:

        for (Map.Entry<String,Value> entry : data.entrySet()) {
            // Every received key that names a point in the project is set, including telegramname
            // or guid if points with those names exist.
            Point point = project.findPoint(entry.getKey());
            if (point != null) point.setValue(entry.getValue());
        }

        // The view check skips the dialog when the point has no view, but the received marker is
        // still set below.
        if (alerts && view != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setTitle(Language.get("Point.Telegram.AlertTitle"));
            builder.setIcon(android.R.drawable.ic_dialog_info);
            builder.setMessage(Language.get("Point.Telegram.Received"));
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
        setValue(Language.get("Point.Telegram.TelegramReceivedValue"));

        return true;
    }

    @Override
    public void onServerError(Server server, String error) {
    }

    @Override
    public void onServerStateChanged(Server server) {
    }

    // Private functions:

    private void updateButtonLabelAndColour() {
        // There is nothing to update before createView or after destroyView.
        if (button == null) return;
        String msg;
        int colour;

        // A null or empty string counts as no value, so a point that has never sent or received
        // shows the long prompt.
        boolean hasValue = false;
        if (value.getString() != null && value.getString().length() > 0){
            hasValue = true;
        }

        msg = Language.get("Point.Telegram.Disabled");
        colour = Color.argb(255,248,248,248);
        // Transmit takes precedence over receive, and a point with neither shows the disabled
        // label. Only the "again" states change the tint from the default. For example, transmit
        // with an empty value gives TapToSendLong in the default colour.
        if (transmit) {
            if(hasValue){
                msg = Language.get("Point.Telegram.TapToSendAgain");
                colour = Color.argb(255,152,200,231);
            }else {
                msg = Language.get("Point.Telegram.TapToSendLong");
            }
        }
        else if (receive) {
            if(hasValue){
                msg = Language.get("Point.Telegram.WaitingAgain");
                colour = Color.argb(255,154,232,151);
            }else{
                msg = Language.get("Point.Telegram.WaitingLong");
            }

        }

        // MULTIPLY tints the existing background drawable rather than replacing it.
        PorterDuffColorFilter filter = new PorterDuffColorFilter(colour, PorterDuff.Mode.MULTIPLY);
        button.getBackground().setColorFilter(filter);
        button.setText(msg);
    }
}
