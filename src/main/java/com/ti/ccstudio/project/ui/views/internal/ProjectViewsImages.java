package com.ti.ccstudio.project.ui.views.internal;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.PlatformUI;

/**
 * Responsible for handling images in this plugin.  Defines image property keys and loads any
 * images necessary for this plugin.
 */
public class ProjectViewsImages
{
    /**
     * Paths are relative to the plug-in and also serve as keys in the image registry. elcl16 holds
     * the enabled variants and dlcl16 the disabled ones.
     */
    public static final String  IMG__NEW_VIEW               = "icons/elcl16/new_view.gif"; //$NON-NLS-1$
    public static final String  IMG__PIN_VIEW               = "icons/elcl16/pin_view.gif"; //$NON-NLS-1$
    public static final String  IMG__PIN_VIEW__DISABLED     = "icons/dlcl16/pin_view.gif"; //$NON-NLS-1$
    public static final String  IMG__OPEN_XML_FILE          = "icons/elcl16/open_xml_file.gif"; //$NON-NLS-1$
    public static final String  IMG__EXPAND_ALL             = "icons/elcl16/expand_all.gif"; //$NON-NLS-1$
    public static final String  IMG__COLLAPSE_ALL           = "icons/elcl16/collapse_all.gif"; //$NON-NLS-1$
    public static final String  IMG__FILTER                 = "icons/elcl16/filter.gif"; //$NON-NLS-1$
    public static final String  IMG__REMOVE                 = "icons/elcl16/remove.gif"; //$NON-NLS-1$
    public static final String  IMG__REMOVE__DISABLED       = "icons/dlcl16/remove.gif"; //$NON-NLS-1$

    public static final String  IMG__START                  = "icons/elcl16/start.gif"; //$NON-NLS-1$
    public static final String  IMG__START__DISABLED        = "icons/dlcl16/start.gif"; //$NON-NLS-1$
    public static final String  IMG__STOP                   = "icons/elcl16/stop.gif"; //$NON-NLS-1$
    public static final String  IMG__STOP__DISABLED         = "icons/dlcl16/stop.gif"; //$NON-NLS-1$

    public static final String  IMG__APPLY_SETTING          = "icons/elcl16/apply_setting.gif"; //$NON-NLS-1$
    public static final String  IMG__DEBUG_PROGRAM          = "icons/elcl16/debug_program.gif"; //$NON-NLS-1$
    
    public static final String  IMG__COMPLETE_STATUS          = "icons/elcl16/complete_status.gif"; //$NON-NLS-1$

    public static final String  IMG__ALERT                  = "icons/obj16/alert_obj.gif"; //$NON-NLS-1$
    public static final String  IMG__COPY                   = "icons/obj16/copy_edit_co.gif"; //$NON-NLS-1$
    
    public static final String  Search__Box                  = "icons/obj16/SearchBox.gif";
  	public static final String  Checkmark                   = "icons/obj16/complete_status.gif";
  
    
    // the image registry to use to manage the images used within the UI
    private static ImageRegistry registry = new ImageRegistry(PlatformUI.getWorkbench().getDisplay());

    /**
     * Not instantiable; only static members are used.
     */
    private ProjectViewsImages() {
    }

    /**
     * Returns an image descriptor for the image file at the given plug-in relative path.
     *
     * @param path the plug-in relative path of the image file.
     * @return the image descriptor.
     */
    public static ImageDescriptor getImageDescriptor(String path) {
        return ProjectViewsPlugin.getImageDescriptor(path);
    }

    /**
     * Returns an image at the given plug-in relative path. The image is created on first use and cached in the
     * image registry.
     *
     * @param path the plug-in relative path of the image file.
     * @return the Image.
     */
    public static Image getImage(String path) {
        // Each path is created once and then returned from the cache. Repeated calls for the same
        // path return the same Image instance.
        Image image = registry.get(path);
        if (image == null) {
           image = ProjectViewsPlugin.getImageDescriptor(path).createImage();
           registry.put(path, image);
        }
        return image;
    }

}
