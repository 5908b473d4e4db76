/*
 * Fills one text screen for one of two page kinds, IMPRINT or CONTACT, chosen by the inherited
 * field type. onShow first hides every optional header, text and logo view, then makes visible and
 * fills only the views that kind needs. Because of this order, views shown for one kind do not
 * stay visible when the other kind is shown. Any other type throws IllegalStateException.
 */
package com.veldatro.android.lexisnexis.controllers;

import com.veldatro.android.lexisnexis.R;
import com.veldatro.android.lexisnexis.core.App;
import com.veldatro.android.lexisnexis.core.Controller;
import com.veldatro.android.lexisnexis.core.Utils;

public class MoreContent extends Controller {

    @Override
    protected void onQuery() throws Exception {

    }

    @Override
    protected void onShow() throws Exception {
        // more_content_text is never hidden, since both kinds write it.
        ui.id(R.id.more_content_header).gone();
        ui.id(R.id.more_content_header2).gone();
        ui.id(R.id.more_content_text2).gone();
        ui.id(R.id.more_content_header3).gone();
        ui.id(R.id.more_content_text3).gone();
        ui.id(R.id.more_content_text4).gone();
        ui.id(R.id.more_content_ln_logo).gone();
        ui.id(R.id.more_content_nous_logo).gone();

        // Tablet layouts also get a settings title and a visible header bar; the kind's own
        // setHeaderText call below runs after this one.
        if (Utils.getDeviceType(activity) == Utils.DeviceType.TABLET && App.supportTablet) {
            activity.setHeaderText("Einstellungen");
            ui.id(R.id.header).visible();
        }
        // IMPRINT shows both logos, three headers and four text blocks, all from string resources,
        // while CONTACT fills only the main text.
        switch (type) {
            case IMPRINT: {
                activity.setHeaderText("Impressum", 5);
                ui.id(R.id.more_content_ln_logo).visible();
                ui.id(R.id.more_content_nous_logo).visible();
                ui.id(R.id.more_content_header).visible();
                ui.id(R.id.more_content_header2).visible();
                ui.id(R.id.more_content_text2).visible();

                ui.id(R.id.more_content_header).text(R.string.impressum_header);
                ui.id(R.id.more_content_text).text(R.string.impressum_text);
                ui.id(R.id.more_content_header2).text(R.string.impressum_header_2);
                ui.id(R.id.more_content_text2).text(R.string.impressum_text_2);

                ui.id(R.id.more_content_header3).visible();
                ui.id(R.id.more_content_header3).text(R.string.nous_impressum_header);
                ui.id(R.id.more_content_text3).visible();
                ui.id(R.id.more_content_text3).text(R.string.nous_impressum_text);
                ui.id(R.id.more_content_text4).visible();
                ui.id(R.id.more_content_text4).text(R.string.nous_impressum_text_2);
                break;
            }
            case CONTACT: {
                activity.setHeaderText("Kontakt", 5);
                ui.id(R.id.more_content_text).text(R.string.contact_text);
                break;
            }
            default: {
                // Any kind other than the two above ends here, so the screen fails instead of
                // showing text left over from another kind.
                throw new IllegalStateException();
            }
        }
    }
}
