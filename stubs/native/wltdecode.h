/* Stand-in for the card reader maker's photo decoder library (libwltdecode): it decodes nothing. */
#ifndef WLTDECODE_H
#define WLTDECODE_H
int wlt_init(const char *dir);
int wlt_write_photo(void);
#endif
