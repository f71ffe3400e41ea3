/*
 * Records the device and app build details at backup time, or reads them back from an XML element,
 * and writes them as attributes onto an element. The Context constructor reads the running system
 * and the package version. The Element constructor reads back the six attributes that
 * writeAttributes writes, so the attribute names in both places must stay the same.
 */
package com.fenmeria.easebackup.history;

import android.content.Context;
import android.content.pm.PackageManager;

import com.fenmeria.easebackup.util.SystemUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class DeviceInfo {

    int androidVersion;

    String product;

    String phoneModel;

    String build;

    String buildVersion;

    int appVerCode;

    public DeviceInfo(Context ctx) {
        androidVersion = SystemUtils.getSdkVersion();
        product = android.os.Build.PRODUCT;
        phoneModel = android.os.Build.MODEL;
        build = android.os.Build.DISPLAY;
        buildVersion = android.os.Build.VERSION.RELEASE;
        try {
            // If the package lookup fails, the stack trace is printed and appVerCode keeps its
            // default of 0.
            appVerCode = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public DeviceInfo(Element element) {
        // Integer.parseInt throws NumberFormatException when the attribute is missing or not
        // numeric, so an element that lacks androidVersion or appVerCode cannot be read.
        androidVersion = Integer.parseInt(element.attributeValue("androidVersion"));
        product = element.attributeValue("product");
        phoneModel = element.attributeValue("phoneModel");
        build = element.attributeValue("build");
        buildVersion = element.attributeValue("buildVersion");
        appVerCode = Integer.parseInt(element.attributeValue("appVerCode"));
    }

    public void writeAttributes(Element element) {
        // The element's attribute names are collected once, so that each call below can choose
        // between updating an existing attribute and adding a new one.
        Set<String> names = readAttributeNames(element);
        setOrAddAttribute(element, "androidVersion", Integer.toString(androidVersion), names);
        setOrAddAttribute(element, "product", product, names);
        setOrAddAttribute(element, "phoneModel", phoneModel, names);
        setOrAddAttribute(element, "build", build, names);
        setOrAddAttribute(element, "buildVersion", buildVersion, names);
        setOrAddAttribute(element, "appVerCode", Integer.toString(appVerCode), names);
    }

    private void setOrAddAttribute(Element element, String name, String value, Set<String> candidatesForSet) {
        // With a null or empty name set, or a name not yet on the element, the attribute is added.
        // Otherwise the existing attribute's text is replaced.
        if (SystemUtils.isCollectionEmpty(candidatesForSet) || !candidatesForSet.contains(name)) {
            element.addAttribute(name, value);
        } else {
            element.attribute(name).setText(value);
        }
    }

    /**
     * Returns the names of all attributes now on the element. The result is empty when the element
     * has no attributes.
     */
    private Set<String> readAttributeNames(Element element) {
        Set<String> names = new HashSet<String>();

        Iterator<Attribute> iter = element.attributeIterator();
        for (; iter.hasNext();) {
            names.add(iter.next().getName());
        }

        return names;
    }

}
