/*
 * hidstub: a stand-in for attached USB programmable attenuators (vendor 0x20CE, product 0x23).
 * It is not part of the product: preloaded (LD_PRELOAD) in place of hidapi, it answers the hidapi
 * calls that the JNI library hidjni makes. HIDSTUB_SERIALS, a comma-separated list of serial
 * numbers, says what is attached. Each attenuator keeps its state while the process runs.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <wchar.h>
#include <hidapi/hidapi.h>

#define MAX_DEVICES 16
#define REPORT 64

struct attenuator {
    char serial[32];
    char path[48];
    int quarter_db;     /* attenuation in quarter-dB steps, 0..360 */
    int hop_points;
};

struct hid_device_ {
    struct attenuator *att;
    unsigned char reply[REPORT];
    int has_reply;
};

static struct attenuator devices[MAX_DEVICES];
static int device_count = -1;

static const char MODEL[] = "RCDAT-600-90";
static const char FIRMWARE[] = "A1";

static void attach(void)
{
    if (device_count >= 0) return;
    device_count = 0;
    const char *env = getenv("HIDSTUB_SERIALS");
    char list[512];
    snprintf(list, sizeof list, "%s", env ? env : "");
    for (char *s = strtok(list, ","); s && device_count < MAX_DEVICES; s = strtok(NULL, ",")) {
        struct attenuator *a = &devices[device_count++];
        snprintf(a->serial, sizeof a->serial, "%s", s);
        snprintf(a->path, sizeof a->path, "hidstub/%s", s);
    }
}

static int matches(unsigned short vendor_id, unsigned short product_id)
{
    return (vendor_id == 0 || vendor_id == 0x20CE) && (product_id == 0 || product_id == 0x23);
}

int hid_init(void)
{
    attach();
    return 0;
}

struct hid_device_info *hid_enumerate(unsigned short vendor_id, unsigned short product_id)
{
    struct hid_device_info *first = NULL, **next = &first;
    attach();
    for (int i = 0; i < device_count && matches(vendor_id, product_id); i++) {
        struct hid_device_info *d = calloc(1, sizeof *d);
        d->path = strdup(devices[i].path);
        d->vendor_id = 0x20CE;
        d->product_id = 0x23;
        d->manufacturer_string = wcsdup(L"Evsavio");
        d->product_string = wcsdup(L"RCDAT-600-90");
        *next = d;
        next = &d->next;
    }
    return first;
}

void hid_free_enumeration(struct hid_device_info *devs)
{
    while (devs) {
        struct hid_device_info *next = devs->next;
        free(devs->path);
        free(devs->manufacturer_string);
        free(devs->product_string);
        free(devs);
        devs = next;
    }
}

static hid_device *open_attenuator(struct attenuator *a)
{
    hid_device *dev = calloc(1, sizeof *dev);
    if (dev) dev->att = a;
    return dev;
}

hid_device *hid_open(unsigned short vendor_id, unsigned short product_id,
        const wchar_t *serial_number)
{
    attach();
    if (device_count == 0 || !matches(vendor_id, product_id)) return NULL;
    return open_attenuator(&devices[0]);
}

hid_device *hid_open_path(const char *path)
{
    attach();
    for (int i = 0; i < device_count; i++)
        if (strcmp(devices[i].path, path) == 0) return open_attenuator(&devices[i]);
    return NULL;
}

/* Answers one SCPI command; the reply text goes into out. */
static void scpi(struct attenuator *a, const char *cmd, char *out, size_t size)
{
    if (strcmp(cmd, ":MN?") == 0) {
        snprintf(out, size, "MN=%s", MODEL);
    } else if (strcmp(cmd, ":FIRMWARE?") == 0) {
        snprintf(out, size, "%s", FIRMWARE);
    } else if (strcmp(cmd, ":ATT?") == 0) {
        snprintf(out, size, "%g", a->quarter_db / 4.0);
    } else if (strncmp(cmd, ":SETATT=", 8) == 0) {
        char *end;
        double value = strtod(cmd + 8, &end);
        if (end == cmd + 8 || *end != '\0') {
            snprintf(out, size, "0");
        } else if (value < 0 || value > 90) {
            snprintf(out, size, "2");
        } else {
            a->quarter_db = (int)(value * 4);
            snprintf(out, size, "1");
        }
    } else if (strcmp(cmd, ":HOP:POINTS?") == 0) {
        snprintf(out, size, "%d", a->hop_points);
    } else if (strncmp(cmd, ":HOP:POINTS:", 12) == 0) {
        a->hop_points = atoi(cmd + 12);
        snprintf(out, size, "1");
    }
}

int hid_write(hid_device *dev, const unsigned char *data, size_t length)
{
    if (dev == NULL || length < 2) return -1;
    struct attenuator *a = dev->att;
    unsigned char cmd = data[1];
    char *text = (char *)dev->reply + 1;
    memset(dev->reply, 0, REPORT);
    dev->reply[0] = cmd;
    switch (cmd) {
    case 0x29:
        snprintf(text, REPORT - 1, "%s", a->serial);
        break;
    case 0x28:
        snprintf(text, REPORT - 1, "%s", MODEL);
        break;
    case 0x12:
        dev->reply[1] = (unsigned char)(a->quarter_db / 4);
        dev->reply[2] = (unsigned char)(a->quarter_db % 4);
        break;
    case 0x13:
        if (length >= 4) a->quarter_db = data[2] * 4 + data[3];
        break;
    case 0x01: {
        char command[REPORT] = {0};
        memcpy(command, data + 2, length - 2 < REPORT - 1 ? length - 2 : REPORT - 1);
        scpi(a, command, text, REPORT - 1);
        break;
    }
    }
    dev->has_reply = 1;
    return (int)length;
}

int hid_read(hid_device *dev, unsigned char *data, size_t length)
{
    if (dev == NULL) return -1;
    if (!dev->has_reply) return 0;
    size_t n = length < REPORT ? length : REPORT;
    memcpy(data, dev->reply, n);
    dev->has_reply = 0;
    return (int)n;
}

void hid_close(hid_device *dev)
{
    free(dev);
}
