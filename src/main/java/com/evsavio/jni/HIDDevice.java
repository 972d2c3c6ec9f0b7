package com.evsavio.jni;

/**
 * One HID device as listed by HIDClassConnector.enumerateDevices(). The JNI library fills the
 * fields from hidapi's hid_device_info.
 */
public class HIDDevice 
{
    private String path;
    private int vendor_id;
    private int product_id;
    private String manufacturer;
    private String product_string;
    
    public HIDDevice() { }
    
    /**
     * Takes over the identity of another device, so that getPath() opens the same device.
     */
    protected void updateHIDDevice(HIDDevice device)
    {
        path = device.path;
        vendor_id = device.vendor_id;
        product_id = device.product_id;
        manufacturer = device.manufacturer;
        product_string = device.product_string;
    }
    
    public String getPath() 
    {
        return path;
    }
    
    public int getVendor_id() 
    {
        return vendor_id;
    }
    
    public int getProduct_id() 
    {
        return product_id;
    }
    
    public String getManufacturer() 
    {
        return manufacturer;
    }
    
    public String getProduct_string() 
    {
        return product_string;
    }
}
