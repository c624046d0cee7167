/*
 * Stand-in for the card reader maker's photo decoder library (libwltdecode). The real one turns
 * the card's compressed photo into zp.bmp in its folder; this one decodes nothing: it keeps the
 * folder and writes a plain placeholder photo there, 102x126 pixels of one colour.
 */
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include "wltdecode.h"

#define PHOTO_W 102
#define PHOTO_H 126

static char photo_dir[1024];

int wlt_init(const char *dir) {
    if (dir == NULL || strlen(dir) >= sizeof(photo_dir) - 8) return -1;
    strcpy(photo_dir, dir);
    mkdir(photo_dir, 0755);
    return 0;
}

static void put32(unsigned char *p, unsigned int v) {
    p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24;
}

/* Writes zp.bmp (24-bit, rows padded to 4 bytes); returns 1 on success, 0 otherwise. */
int wlt_write_photo(void) {
    char path[1100];
    unsigned char header[54] = {'B', 'M'};
    unsigned char row[((PHOTO_W * 3 + 3) / 4) * 4];
    int stride = sizeof(row), x, y;
    FILE *f;

    if (photo_dir[0] == '\0') return 0;
    snprintf(path, sizeof(path), "%s/zp.bmp", photo_dir);
    f = fopen(path, "wb");
    if (f == NULL) return 0;
    put32(header + 2, 54 + stride * PHOTO_H);
    put32(header + 10, 54);
    put32(header + 14, 40);
    put32(header + 18, PHOTO_W);
    put32(header + 22, PHOTO_H);
    header[26] = 1;
    header[28] = 24;
    put32(header + 34, stride * PHOTO_H);
    memset(row, 0, sizeof(row));
    for (x = 0; x < PHOTO_W; x++) {      /* one light blue-grey, stored as B, G, R */
        row[x * 3] = 0xD8; row[x * 3 + 1] = 0xC8; row[x * 3 + 2] = 0xB0;
    }
    fwrite(header, 1, sizeof(header), f);
    for (y = 0; y < PHOTO_H; y++) fwrite(row, 1, stride, f);
    return fclose(f) == 0 ? 1 : 0;
}
