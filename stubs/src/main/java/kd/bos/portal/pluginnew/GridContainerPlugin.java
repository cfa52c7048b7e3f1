// Stand-in of the platform's portal card container plug-in base, not the platform: its event methods do nothing.
package kd.bos.portal.pluginnew;

import kd.bos.form.plugin.AbstractFormPlugin;

public class GridContainerPlugin extends AbstractFormPlugin {
}
