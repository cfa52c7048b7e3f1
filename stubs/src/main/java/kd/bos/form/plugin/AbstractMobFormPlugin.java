// Stand-in of the platform's mobile form plug-in base, not the platform.
package kd.bos.form.plugin;

public class AbstractMobFormPlugin extends AbstractFormPlugin {
}
