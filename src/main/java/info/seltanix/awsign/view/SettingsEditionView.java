/*
 * Settings editing contract: adds the signature background image source, its reset action and the
 * visibility of the proxy fields to EditionView.
 */
package info.seltanix.awsign.view;

import fr.valnoren.boot.mvc.view.EditionView;

import info.seltanix.awsign.model.settings.Settings;

public interface SettingsEditionView extends EditionView<Settings> {

    void setSignatureBackgroundImageSource(String source);

    void setSignatureBackgroundImageResetAction(Runnable action);

    void setProxySettingVisible(boolean visible);

}
