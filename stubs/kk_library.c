/*
 * Stand-in for the native KK library (LIB_NAME, libkk_library_64.so on 64-bit Linux) that
 * solsalor.jna.KK_Library drives through JNA. The real library and its measurement devices can't
 * be had here, so this plain C file takes their place; it is not the real library. It holds only
 * the functions that KK_Library.KK_Lib declares, doing their work on plain files and sockets:
 *  - a device is the file that the connection name gives: a regular file is a file device, a
 *    character device (a serial port) a serial device; each line that it holds is one report;
 *  - the USB devices are the regular files in the folder that the variable KK_DEVICES names;
 *  - the device answers each command with its own text and Multi_ReadFHRData with its settings;
 *  - logs and saved data go to files in the output path: <dbgID>.log (debug log, <dbgID>_<n>.log
 *    when a limit moves it on), <dbgID>.rep (report data) and <dbgID>.bin (binary data).
 * The Maven build compiles it into target/ under the name LIB_NAME gives.
 */
#define _GNU_SOURCE
#include <arpa/inet.h>
#include <ctype.h>
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <glob.h>
#include <ifaddrs.h>
#include <limits.h>
#include <netdb.h>
#include <netinet/in.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

/* Return values, as KK_Library's CKK_DLL_* constants */
#define CKK_DLL_Error 0x00
#define CKK_DLL_NoError 0x01
#define CKK_DLL_ServerDownError 0x04
#define CKK_DLL_BufferTooSmall 0x06
#define CKK_DLL_DeviceNotConnected 0x07
#define CKK_DLL_BufferOverflow 0x08
#define CKK_DLL_SourceNotFound 0x0A
#define CKK_DLL_CmdIgnored 0x0B
#define CKK_DLL_NotSupported 0x0C

/* Enumeration flags, as KK_Library's ENUM_FLAG_* constants */
#define ENUM_SERIAL 0x01
#define ENUM_USB 0x02
#define ENUM_PCAN 0x04

#define VERSION_TEXT "19.3.1 2026-12-12"
#define BUF_SIZE 1024      /* size of KK_Library's shared buffer */
#define HOST_SIZE 80       /* size of the host name and address arrays */
#define FHR_CHANNELS 24
#define MAX_CLIENTS 16

/* The stand-in device's own values */
#define DEVICE_FIRMWARE_VERSION 70
#define DEVICE_USER_ID 1
#define DEVICE_HAS_FRAM 1
#define DEVICE_START_STATE 1

/* TCP log modes in the order of KK_Library.TcpLogType */
static const char *LOG_MODES[] = {"PHASELOG", "FREQLOG", "PHASEDIFFLOG", "NSZLOG", "NSZDIFFLOG",
                                  "PHASEPREDECESSORLOG", "USER1LOG", "USER2LOG"};

typedef struct Command {
    struct Command *next;
    int len;
    char data[];
} Command;

typedef struct {
    /* device */
    int fd;                     /* -1 while no device is open */
    int serial;
    char *rx;                   /* bytes read from the device, handed out from rxPos on */
    size_t rxLen, rxPos, rxCap;
    int rxEof;
    char *fhr;                  /* FHR settings, NULL while cleared */
    char *fhrAnswer;            /* answer to Multi_ReadFHRData, handed out before the next line */
    char *calibration;
    char separator;
    int nsz;
    int send7016;
    /* commands, oldest first: not yet taken by the device, and taken but not yet answered */
    Command *transmit, *pending;
    int cmdLimit;
    /* files */
    char outputPath[PATH_MAX];
    FILE *debugLog;
    char debugName[PATH_MAX], debugId[NAME_MAX];
    int debugNumber, reportLog, lowLevelLog, logLimitMode, logLimitSize;
    FILE *saveReport, *saveBinary;
    /* TCP */
    int server, clients[MAX_CLIENTS], clientCount;
    char serverError[BUF_SIZE];
    int log, logType;
    char logTime[128];
    char text[BUF_SIZE];        /* text handed back by the functions that return one */
} Source;

static Source **sources;
static int sourceCount;
static char notFound[64];
static char enumError[BUF_SIZE];

static Source *find(int id) {
    return id >= 1 && id <= sourceCount ? sources[id - 1] : NULL;
}

static const char *notFoundText(int id) {
    snprintf(notFound, sizeof notFound, "Source-ID %d not found", id);
    return notFound;
}

/* Declares s for the source id, or returns failure when CreateMultiSource did not give id */
#define SOURCE(s, id, failure) Source *s = find(id); if (s == NULL) return failure

int CreateMultiSource(void) {
    Source *s = calloc(1, sizeof *s);
    Source **grown = realloc(sources, (sourceCount + 1) * sizeof *sources);
    if (grown != NULL)
        sources = grown;
    if (s == NULL || grown == NULL) {
        free(s);
        return 0;
    }
    s->fd = s->server = s->log = -1;
    s->separator = '.';
    s->send7016 = s->reportLog = 1;
    if (getcwd(s->outputPath, sizeof s->outputPath) == NULL)
        strcpy(s->outputPath, ".");
    sources[sourceCount++] = s;
    return sourceCount;
}

/* The variable KK_DLL_VERSION, when set, gives the "version date" text in place of VERSION_TEXT */
const char *Multi_GetDLLVersion(void) {
    const char *version = getenv("KK_DLL_VERSION");
    return version != NULL ? version : VERSION_TEXT;
}

/* Adds name to the ","-joined list when it still fits into BUF_SIZE bytes */
static void appendName(char *list, const char *name) {
    size_t used = strlen(list), len = strlen(name);
    if (used + (used > 0) + len < BUF_SIZE) {
        if (used > 0)
            list[used++] = ',';
        memcpy(list + used, name, len + 1);
    }
}

static void enumFailed(const char *format, ...) {
    size_t used = strlen(enumError);
    va_list args;
    if (used > 0)
        used += snprintf(enumError + used, BUF_SIZE - used, "; ");
    va_start(args, format);
    if (used < BUF_SIZE)
        vsnprintf(enumError + used, BUF_SIZE - used, format, args);
    va_end(args);
}

static int byName(const struct dirent **a, const struct dirent **b) {
    return strcmp((*a)->d_name, (*b)->d_name);
}

int Multi_EnumerateDevices(char *aBuffer, char aFlags) {
    static const char *ports[] = {"/dev/ttyS*", "/dev/ttyUSB*", "/dev/ttyACM*"};
    char list[BUF_SIZE] = "", dir[PATH_MAX], path[2 * PATH_MAX];
    const char *devices = getenv("KK_DEVICES");
    struct dirent **names;
    struct stat st;
    int failed = 0, i, n;
    glob_t found;

    enumError[0] = 0;
    for (i = 0; (aFlags & ENUM_SERIAL) && i < 3; i++) {
        if (glob(ports[i], 0, NULL, &found) == 0)
            for (size_t j = 0; j < found.gl_pathc; j++)
                appendName(list, found.gl_pathv[j]);
        globfree(&found);
    }
    if (aFlags & ENUM_USB) {
        if (devices == NULL) {
            failed |= ENUM_USB;
            enumFailed("USB: the variable KK_DEVICES is not set");
        } else if (realpath(devices, dir) == NULL || (n = scandir(dir, &names, NULL, byName)) < 0) {
            failed |= ENUM_USB;
            enumFailed("USB: cannot read folder %s: %s", devices, strerror(errno));
        } else {
            for (i = 0; i < n; i++) {
                snprintf(path, sizeof path, "%s/%s", dir, names[i]->d_name);
                if (stat(path, &st) == 0 && S_ISREG(st.st_mode))
                    appendName(list, path);
                free(names[i]);
            }
            free(names);
        }
    }
    if (aFlags & ENUM_PCAN) {
        failed |= ENUM_PCAN;
        enumFailed("PCAN: the stand-in has no PCAN driver");
    }
    if (failed == 0)
        strcpy(aBuffer, list);
    return failed;
}

const char *Multi_GetEnumerateDevicesErrorMsg(void) {
    return enumError;
}

int Multi_GetHostAndIPs(char *aHostName, char *aIpAddress, char *aBuffer) {
    char host[256], ips[BUF_SIZE] = "", ip[INET_ADDRSTRLEN];
    struct ifaddrs *list, *a;

    if (gethostname(host, sizeof host) != 0 || getifaddrs(&list) != 0) {
        snprintf(aBuffer, BUF_SIZE, "Cannot read host name and addresses: %s", strerror(errno));
        return CKK_DLL_Error;
    }
    host[sizeof host - 1] = 0;
    for (a = list; a != NULL; a = a->ifa_next)
        if (a->ifa_addr != NULL && a->ifa_addr->sa_family == AF_INET) {
            inet_ntop(AF_INET, &((struct sockaddr_in *) a->ifa_addr)->sin_addr, ip, sizeof ip);
            appendName(ips, ip);
        }
    freeifaddrs(list);
    if (strlen(host) >= HOST_SIZE || strlen(ips) >= HOST_SIZE)
        return CKK_DLL_BufferTooSmall;
    strcpy(aHostName, host);
    strcpy(aIpAddress, ips);
    return CKK_DLL_NoError;
}

/* ---- files: output path, debug log, saved data ---- */

static FILE *openOutput(Source *s, char *aName, const char *dbgID, const char *aEnding) {
    snprintf(aName, PATH_MAX, "%s/%s%s", s->outputPath, dbgID != NULL ? dbgID : "kk", aEnding);
    return fopen(aName, "a");
}

/* Closes an open output file; CKK_DLL_Error when none is open */
static int closeOutput(FILE **aFile) {
    if (*aFile == NULL)
        return CKK_DLL_Error;
    fclose(*aFile);
    *aFile = NULL;
    return CKK_DLL_NoError;
}

/* Writes one line to the open debug log and applies the log limit */
static void writeLog(Source *s, const char *aMark, const char *aData, size_t aLen) {
    char ending[32];
    if (s->debugLog == NULL)
        return;
    fputs(aMark, s->debugLog);
    fwrite(aData, 1, aLen, s->debugLog);
    fputc('\n', s->debugLog);
    fflush(s->debugLog);
    if (s->logLimitMode == 0 || ftell(s->debugLog) < s->logLimitSize)
        return;
    if (s->logLimitMode == 1) {
        s->debugLog = freopen(s->debugName, "w", s->debugLog);
    } else {
        fclose(s->debugLog);
        snprintf(ending, sizeof ending, "_%d.log", ++s->debugNumber);
        s->debugLog = openOutput(s, s->debugName, s->debugId, ending);
    }
}

const char *Multi_GetOutputPath(int id) {
    SOURCE(s, id, notFoundText(id));
    return s->outputPath;
}

const char *Multi_SetOutputPath(int id, const char *path) {
    struct stat st;
    SOURCE(s, id, notFoundText(id));
    if (path == NULL || stat(path, &st) != 0 || !S_ISDIR(st.st_mode)) {
        snprintf(s->text, BUF_SIZE, "Folder %s not found", path != NULL ? path : "(null)");
        return s->text;
    }
    snprintf(s->outputPath, sizeof s->outputPath, "%s", path);
    return NULL;
}

const char *Multi_Debug(int id, int dbgOn, const char *dbgID) {
    SOURCE(s, id, notFoundText(id));
    closeOutput(&s->debugLog);
    if (!dbgOn)
        return NULL;
    snprintf(s->debugId, sizeof s->debugId, "%s", dbgID != NULL ? dbgID : "kk");
    s->debugNumber = 0;
    s->debugLog = openOutput(s, s->debugName, s->debugId, ".log");
    if (s->debugLog != NULL)
        return NULL;
    snprintf(s->text, BUF_SIZE, "Cannot open log file %s: %s", s->debugName, strerror(errno));
    return s->text;
}

int Multi_DebugFlags(int id, int aReportLog, int aLowLevelLog) {
    SOURCE(s, id, CKK_DLL_SourceNotFound);
    s->reportLog = aReportLog;
    s->lowLevelLog = aLowLevelLog;
    return CKK_DLL_NoError;
}

int Multi_DebugLogLimit(int id, char aDebugLogSizeMode, int dbgLogMaxSize) {
    SOURCE(s, id, CKK_DLL_SourceNotFound);
    s->logLimitMode = aDebugLogSizeMode;
    s->logLimitSize = dbgLogMaxSize;
    return CKK_DLL_NoError;
}

const char *Multi_DebugGetFilename(int id) {
    SOURCE(s, id, notFoundText(id));
    return s->debugLog != NULL ? s->debugName : NULL;
}

static int startSave(Source *s, FILE **aFile, const char *dbgID, const char *aEnding) {
    char name[PATH_MAX];
    closeOutput(aFile);
    *aFile = openOutput(s, name, dbgID, aEnding);
    return *aFile != NULL ? CKK_DLL_NoError : CKK_DLL_Error;
}

int Multi_StartSaveReportData(int id, const char *dbgID) {
    SOURCE(s, id, CKK_DLL_SourceNotFound);
    return startSave(s, &s->saveReport, dbgID, ".rep");
}

int Multi_StopSaveReportData(int id) {
    SOURCE(s, id, CKK_DLL_SourceNotFound);
    return closeOutput(&s->saveReport);
}

int Multi_StartSaveBinaryData(int id, const char *dbgID) {
    SOURCE(s, id, CKK_DLL_SourceNotFound);
    if (s->fd < 0)
        return CKK_DLL_DeviceNotConnected;
    return startSave(s, &s->saveBinary, dbgID, ".bin");
}

int Multi_StopSaveBinaryData(int id) {
    SOURCE(s, id, CKK_DLL_SourceNotFound);
    return closeOutput(&s->saveBinary);
}

/* Raw traffic: to the binary data file unchanged, to the debug log as a marked line */
static void traffic(Source *s, const char *aMark, const char *aData, size_t aLen, size_t aRawLen) {
    if (s->saveBinary != NULL) {
        fwrite(aData, 1, aRawLen, s->saveBinary);
        fflush(s->saveBinary);
    }
    if (s->lowLevelLog)
        writeLog(s, aMark, aData, aLen);
}

/* ---- TCP ---- */

static int sendAll(int fd, const char *aData, size_t aLen) {
    ssize_t n;
    for (; aLen > 0; aData += n, aLen -= n)
        if ((n = send(fd, aData, aLen, MSG_NOSIGNAL)) <= 0)
            return 0;
    return 1;
}

static int sendLine(int fd, const char *aPrefix, const char *aData, size_t aLen) {
    return sendAll(fd, aPrefix, strlen(aPrefix)) && sendAll(fd, aData, aLen) && sendAll(fd, "\n", 1);
}

static void stopServer(Source *s) {
    while (s->clientCount > 0)
        close(s->clients[--s->clientCount]);
    if (s->server >= 0)
        close(s->server);
    s->server = -1;
}

int Multi_StartTcpServer(int id, unsigned short *aPort) {
    struct sockaddr_in address = {0};
    socklen_t len = sizeof address;
    int one = 1;
    SOURCE(s, id, CKK_DLL_SourceNotFound);
    stopServer(s);
    address.sin_family = AF_INET;
    address.sin_addr.s_addr = htonl(INADDR_ANY);
    address.sin_port = htons(*aPort);
    s->server = socket(AF_INET, SOCK_STREAM | SOCK_NONBLOCK, 0);
    if (s->server < 0 || setsockopt(s->server, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one) != 0
            || bind(s->server, (struct sockaddr *) &address, len) != 0 || listen(s->server, 8) != 0
            || getsockname(s->server, (struct sockaddr *) &address, &len) != 0) {
        snprintf(s->serverError, BUF_SIZE, "Cannot start TCP server on port %u: %s", *aPort, strerror(errno));
        stopServer(s);
        return CKK_DLL_Error;
    }
    *aPort = ntohs(address.sin_port);
    return CKK_DLL_NoError;
}

int Multi_StopTcpServer(int id) {
    SOURCE(s, id, CKK_DLL_SourceNotFound);
    if (s->server < 0) {
        snprintf(s->serverError, BUF_SIZE, "TCP server not running");
        return CKK_DLL_Error;
    }
    stopServer(s);
    return CKK_DLL_NoError;
}

const char *Multi_GetTcpServerError(int id) {
    SOURCE(s, id, notFoundText(id));
    return s->serverError;
}

static void closeLog(Source *s) {
    if (s->log >= 0)
        close(s->log);
    s->log = -1;
}

/* Connects the log to aServerData ("host:port"); on failure the reason replaces aServerData */
static int openLog(Source *s, char *aServerData, int aLogType, const char *ts) {
    char server[BUF_SIZE], *colon;
    const char *reason = NULL;
    struct addrinfo hints = {0}, *found = NULL;
    int fd = -1, test;

    closeLog(s);
    snprintf(server, sizeof server, "%s", aServerData);
    colon = strrchr(server, ':');
    if (aLogType < 0 || aLogType > 7) {
        reason = "unknown log mode";
    } else if (colon == NULL) {
        reason = "host:port expected";
    } else {
        *colon = 0;
        hints.ai_socktype = SOCK_STREAM;
        if ((test = getaddrinfo(server, colon + 1, &hints, &found)) != 0)
            reason = gai_strerror(test);
        else if ((fd = socket(found->ai_family, SOCK_STREAM, 0)) < 0
                || connect(fd, found->ai_addr, found->ai_addrlen) != 0)
            reason = strerror(errno);
        if (found != NULL)
            freeaddrinfo(found);
        *colon = ':';
    }
    if (reason != NULL) {
        if (fd >= 0)
            close(fd);
        snprintf(aServerData, BUF_SIZE, "Cannot open TCP log to %s: %s", server, reason);
        return CKK_DLL_Error;
    }
    s->log = fd;
    s->logType = aLogType;
    snprintf(s->logTime, sizeof s->logTime, "%s", ts != NULL ? ts : "");
    return CKK_DLL_NoError;
}

static int logTypeOf(const char *aParameter) {
    for (int i = 0; aParameter != NULL && i < 8; i++)
        if (strcmp(aParameter, LOG_MODES[i]) == 0)
            return i;
    return -1;
}

int Multi_OpenTcpLog(int id, char *aServerData, const char *aParameter) {
    SOURCE(s, id, CKK_DLL_SourceNotFound);
    return openLog(s, aServerData, logTypeOf(aParameter), NULL);
}

int Multi_OpenTcpLogTime(int id, char *aServerData, const char *aParameter, const char *ts) {
    SOURCE(s, id, CKK_DLL_SourceNotFound);
    return openLog(s, aServerData, logTypeOf(aParameter), ts);
}

int Multi_OpenTcpLogType(int id, char *aServerData, int aLogType, const char *ts) {
    SOURCE(s, id, CKK_DLL_SourceNotFound);
    return openLog(s, aServerData, aLogType, ts);
}

void Multi_CloseTcpLog(int id) {
    SOURCE(s, id, );
    closeLog(s);
}

/* Sends one line over the log connection, after the current time when a time format is set */
static int sendLogLine(Source *s, const char *aData) {
    char stamp[256] = "";
    time_t now = time(NULL);
    struct tm local;
    if (s->logTime[0] != 0)
        strftime(stamp, sizeof stamp, s->logTime, localtime_r(&now, &local));
    return sendLine(s->log, stamp, aData, strlen(aData));
}

void Multi_TcpReportLog(int id, const char *aData, int aLogType) {
    SOURCE(s, id, );
    if (s->log >= 0 && aLogType == s->logType && aData != NULL)
        sendLogLine(s, aData);
}

int Multi_TcpAppData(int id, char *aBuffer) {
    char c;
    SOURCE(s, id, CKK_DLL_SourceNotFound);
    if (s->log < 0 || recv(s->log, &c, 1, MSG_PEEK | MSG_DONTWAIT) == 0 || !sendLogLine(s, aBuffer))
        return CKK_DLL_ServerDownError;
    return CKK_DLL_NoError;
}

int Multi_GetTcpLog(int id, char *aBuffer) {
    size_t got = 0;
    ssize_t n = -1;
    char c;
    SOURCE(s, id, CKK_DLL_SourceNotFound);
    aBuffer[0] = 0;
    if (s->log < 0)
        return CKK_DLL_ServerDownError;
    while (got < BUF_SIZE - 1 && (n = recv(s->log, aBuffer + got, BUF_SIZE - 1 - got, MSG_DONTWAIT)) > 0)
        got += n;
    aBuffer[got] = 0;
    if (got == 0 && n == 0)
        return CKK_DLL_ServerDownError;
    if (got == BUF_SIZE - 1 && recv(s->log, &c, 1, MSG_PEEK | MSG_DONTWAIT) > 0)
        return CKK_DLL_BufferOverflow;
    return CKK_DLL_NoError;
}

/* ---- device ---- */

static int countCommands(const Command *c) {
    int n = 0;
    for (; c != NULL; c = c->next)
        n++;
    return n;
}

static void freeCommands(Command **aList) {
    while (*aList != NULL) {
        Command *c = *aList;
        *aList = c->next;
        free(c);
    }
}

static Command **lastOf(Command **aList) {
    while (*aList != NULL)
        aList = &(*aList)->next;
    return aList;
}

/* The device takes the commands waiting in the transmit buffer; they then wait for an answer */
static void takeCommands(Source *s) {
    for (Command *c = s->transmit; c != NULL; c = c->next)
        traffic(s, "sent: ", c->data, c->len, c->len);
    *lastOf(&s->pending) = s->transmit;
    s->transmit = NULL;
}

/* True when no device is open, saying so in aBuffer */
static int noDevice(Source *s, char *aBuffer) {
    if (s->fd >= 0)
        return 0;
    snprintf(aBuffer, BUF_SIZE, "No device connected");
    return 1;
}

/* Copies text into a buffer of BUF_SIZE bytes, 0-terminated; gives the length copied */
static size_t copyText(char *aBuffer, const char *aText, size_t aLen) {
    size_t n = aLen < BUF_SIZE ? aLen : BUF_SIZE - 1;
    memcpy(aBuffer, aText, n);
    aBuffer[n] = 0;
    return n;
}

static void closeDevice(Source *s) {
    if (s->fd >= 0)
        close(s->fd);
    s->fd = -1;
    s->rxLen = s->rxPos = 0;
    s->rxEof = 0;
    free(s->fhrAnswer);
    s->fhrAnswer = NULL;
    freeCommands(&s->transmit);
    freeCommands(&s->pending);
}

/* Reads what the device has without waiting */
static void readDevice(Source *s) {
    char chunk[4096];
    ssize_t n;
    while ((n = read(s->fd, chunk, sizeof chunk)) > 0) {
        if (s->rxPos > 0) {
            memmove(s->rx, s->rx + s->rxPos, s->rxLen - s->rxPos);
            s->rxLen -= s->rxPos;
            s->rxPos = 0;
        }
        if (s->rxLen + n > s->rxCap) {
            char *grown = realloc(s->rx, 2 * (s->rxLen + n));
            if (grown == NULL)
                return;
            s->rx = grown;
            s->rxCap = 2 * (s->rxLen + n);
        }
        memcpy(s->rx + s->rxLen, chunk, n);
        s->rxLen += n;
    }
    s->rxEof = (n == 0);
}

/* Finds the line at aPos: its text and length without the line end, and its length with it */
static int lineAt(Source *s, size_t aPos, char **aText, size_t *aLen, size_t *aRawLen) {
    char *start = s->rx + aPos, *end = memchr(start, '\n', s->rxLen - aPos);
    if (end == NULL && (!s->rxEof || aPos == s->rxLen))
        return 0;
    *aRawLen = end != NULL ? (size_t) (end - start) + 1 : s->rxLen - aPos;
    *aLen = end != NULL ? (size_t) (end - start) : *aRawLen;
    if (end != NULL && *aLen > 0 && start[*aLen - 1] == '\r')
        (*aLen)--;
    *aText = start;
    return 1;
}

static int skipped(Source *s, const char *aText, size_t aLen) {
    return !s->send7016 && aLen >= 4 && memcmp(aText, "7016", 4) == 0;
}

/* Takes the next line from the device that is not passed over */
static int takeLine(Source *s, char **aText, size_t *aLen) {
    size_t raw;
    readDevice(s);
    while (lineAt(s, s->rxPos, aText, aLen, &raw)) {
        s->rxPos += raw;
        traffic(s, "received: ", *aText, *aLen, raw);
        if (!skipped(s, *aText, *aLen))
            return 1;
    }
    return 0;
}

int Multi_OpenConnectionEx(int id, char *aConnectionName, int aBlockingIO, int aContext, void *aCallBack) {
    char name[BUF_SIZE];
    const char *reason = NULL;
    struct stat st;
    int fd = -1;
    SOURCE(s, id, CKK_DLL_SourceNotFound);
    closeDevice(s);
    snprintf(name, sizeof name, "%s", aConnectionName);
    if (stat(name, &st) != 0)
        reason = strerror(errno);
    else if (!S_ISREG(st.st_mode) && !S_ISCHR(st.st_mode))
        reason = "neither a file nor a serial device";
    else if ((fd = open(name, O_RDONLY | O_NOCTTY | O_NONBLOCK)) < 0)
        reason = strerror(errno);
    if (reason != NULL) {
        snprintf(aConnectionName, BUF_SIZE, "Cannot open device %s: %s", name, reason);
        return CKK_DLL_Error;
    }
    s->fd = fd;
    s->serial = S_ISCHR(st.st_mode);
    return CKK_DLL_NoError;
}

void Multi_CloseConnection(int id) {
    SOURCE(s, id, );
    closeDevice(s);
}

int Multi_GetReport(int id, char *aBuffer) {
    char *text, *answer;
    size_t len, n;
    int fd;
    SOURCE(s, id, CKK_DLL_SourceNotFound);
    if (noDevice(s, aBuffer))
        return CKK_DLL_DeviceNotConnected;
    takeCommands(s);
    while (s->server >= 0 && s->clientCount < MAX_CLIENTS && (fd = accept(s->server, NULL, NULL)) >= 0)
        s->clients[s->clientCount++] = fd;
    answer = s->fhrAnswer;
    s->fhrAnswer = NULL;
    if (answer != NULL) {
        text = answer;
        len = strlen(answer);
    } else if (!takeLine(s, &text, &len)) {
        aBuffer[0] = 0;
        return CKK_DLL_Error;
    }
    n = copyText(aBuffer, text, len);
    if (s->reportLog)
        writeLog(s, "", text, len);
    if (s->saveReport != NULL) {
        fwrite(text, 1, len, s->saveReport);
        fputc('\n', s->saveReport);
        fflush(s->saveReport);
    }
    for (int i = s->clientCount - 1; i >= 0; i--)
        if (!sendLine(s->clients[i], "", text, len)) {
            close(s->clients[i]);
            s->clients[i] = s->clients[--s->clientCount];
        }
    free(answer);
    return n == len ? CKK_DLL_NoError : CKK_DLL_BufferTooSmall;
}

int Multi_GetBufferAmount(int id) {
    size_t pos, len, raw;
    char *text;
    int n;
    SOURCE(s, id, CKK_DLL_SourceNotFound);
    if (s->fd < 0)
        return 0;
    readDevice(s);
    n = s->fhrAnswer != NULL;
    for (pos = s->rxPos; lineAt(s, pos, &text, &len, &raw); pos += raw)
        n += !skipped(s, text, len);
    return n;
}

int Multi_SetSend7016(int id, int aOn) {
    SOURCE(s, id, CKK_DLL_SourceNotFound);
    if (s->fd < 0)
        return CKK_DLL_DeviceNotConnected;
    s->send7016 = aOn;
    return CKK_DLL_NoError;
}

int Multi_IsFileDevice(int id) {
    SOURCE(s, id, 0);
    return s->fd >= 0 && !s->serial;
}

int Multi_IsSerialDevice(int id) {
    SOURCE(s, id, 0);
    return s->fd >= 0 && s->serial;
}

int Multi_GetFirmwareVersion(int id) {
    SOURCE(s, id, CKK_DLL_SourceNotFound);
    return s->fd >= 0 ? DEVICE_FIRMWARE_VERSION : 0;
}

char Multi_GetUserID(int id) {
    SOURCE(s, id, 0);
    return s->fd >= 0 ? DEVICE_USER_ID : 0;
}

int Multi_HasFRam(int id) {
    SOURCE(s, id, 0);
    return s->fd >= 0 && DEVICE_HAS_FRAM;
}

int Multi_GetDeviceStartState(int id) {
    SOURCE(s, id, CKK_DLL_SourceNotFound);
    return s->fd >= 0 ? DEVICE_START_STATE : 0;
}

int Multi_SetDecimalSeparator(int id, char decimalSeparator) {
    SOURCE(s, id, CKK_DLL_SourceNotFound);
    s->separator = decimalSeparator;
    return CKK_DLL_NoError;
}

int Multi_SetNSZ(int id, int nominalSampleRate) {
    SOURCE(s, id, CKK_DLL_SourceNotFound);
    s->nsz = nominalSampleRate;
    return CKK_DLL_NoError;
}

/* ---- FHR settings and NSZ calibration ---- */

/* No device open, or a serial one, leaves no settings to read or write */
static int settingsDevice(Source *s) {
    if (s->fd < 0)
        return CKK_DLL_DeviceNotConnected;
    return s->serial ? CKK_DLL_NotSupported : CKK_DLL_NoError;
}

/* 24 entries joined by "/", each "nominal;lo;flag" with flag 0 or 1 */
static int validFhr(const char *aText) {
    const char *end, *first, *second;
    int entries = 0;
    for (;; aText = end + 1) {
        end = strchrnul(aText, '/');
        first = memchr(aText, ';', end - aText);
        second = first != NULL ? memchr(first + 1, ';', end - first - 1) : NULL;
        if (second == NULL || end - second != 2 || (second[1] != '0' && second[1] != '1'))
            return 0;
        entries++;
        if (*end == 0)
            return entries == FHR_CHANNELS;
    }
}

int Multi_SetFHRData(int id, const char *fhrSettings) {
    int test;
    SOURCE(s, id, CKK_DLL_SourceNotFound);
    if ((test = settingsDevice(s)) != CKK_DLL_NoError)
        return test;
    if (fhrSettings == NULL || !validFhr(fhrSettings))
        return CKK_DLL_Error;
    free(s->fhr);
    s->fhr = strdup(fhrSettings);
    return CKK_DLL_NoError;
}

int Multi_ReadFHRData(int id) {
    char cleared[FHR_CHANNELS * 4] = "";
    int test;
    SOURCE(s, id, CKK_DLL_SourceNotFound);
    if ((test = settingsDevice(s)) != CKK_DLL_NoError)
        return test;
    for (int i = 0; i < FHR_CHANNELS; i++)
        strcat(cleared, i == 0 ? ";;0" : "/;;0");
    free(s->fhrAnswer);
    s->fhrAnswer = strdup(s->fhr != NULL ? s->fhr : cleared);
    return CKK_DLL_NoError;
}

/* A number written with aSeparator as decimal separator, spaces aside */
static int isNumber(const char *aText, const char *aEnd, char aSeparator) {
    int digits = 0;
    while (aText < aEnd && *aText == ' ')
        aText++;
    while (aEnd > aText && aEnd[-1] == ' ')
        aEnd--;
    if (aText < aEnd && (*aText == '-' || *aText == '+'))
        aText++;
    for (; aText < aEnd && isdigit((unsigned char) *aText); aText++)
        digits++;
    if (aText < aEnd && *aText == aSeparator)
        for (aText++; aText < aEnd && isdigit((unsigned char) *aText); aText++)
            digits++;
    return digits > 0 && aText == aEnd;
}

int Multi_SetNSZCalibrationData(int id, const char *calibrationValues) {
    const char *value, *end;
    int test;
    SOURCE(s, id, CKK_DLL_SourceNotFound);
    if ((test = settingsDevice(s)) != CKK_DLL_NoError)
        return test;
    if (calibrationValues == NULL)
        return CKK_DLL_Error;
    for (value = calibrationValues;; value = end + 1) {
        end = strchrnul(value, ';');
        if (!isNumber(value, end, s->separator))
            return CKK_DLL_Error;
        if (*end == 0)
            break;
    }
    free(s->calibration);
    s->calibration = strdup(calibrationValues);
    return CKK_DLL_NoError;
}

/* ---- commands ---- */

int Multi_SendCommand(int id, char *aBuffer, int aLength) {
    Command *c;
    SOURCE(s, id, CKK_DLL_SourceNotFound);
    if (noDevice(s, aBuffer))
        return CKK_DLL_DeviceNotConnected;
    if (s->cmdLimit > 0 && countCommands(s->transmit) + countCommands(s->pending) >= s->cmdLimit) {
        snprintf(aBuffer, BUF_SIZE, "Command limit of %d reached", s->cmdLimit);
        return CKK_DLL_CmdIgnored;
    }
    if ((c = malloc(sizeof *c + aLength)) == NULL) {
        snprintf(aBuffer, BUF_SIZE, "Out of memory");
        return CKK_DLL_Error;
    }
    c->next = NULL;
    c->len = aLength;
    memcpy(c->data, aBuffer, aLength);
    *lastOf(&s->transmit) = c;
    return CKK_DLL_NoError;
}

int Multi_GetTransmitBufferAmount(int id) {
    SOURCE(s, id, CKK_DLL_SourceNotFound);
    return countCommands(s->transmit);
}

int Multi_GetPendingCmdsCount(int id) {
    SOURCE(s, id, CKK_DLL_SourceNotFound);
    return countCommands(s->pending);
}

int Multi_SetCommandLimit(int id, int aLimit) {
    SOURCE(s, id, CKK_DLL_SourceNotFound);
    s->cmdLimit = aLimit;
    return CKK_DLL_NoError;
}

int Multi_GetToolsData(int id, char *aBuffer) {
    Command *c;
    SOURCE(s, id, CKK_DLL_SourceNotFound);
    if (noDevice(s, aBuffer))
        return CKK_DLL_DeviceNotConnected;
    takeCommands(s);
    aBuffer[0] = 0;
    if ((c = s->pending) == NULL)
        return CKK_DLL_Error;
    s->pending = c->next;
    copyText(aBuffer, c->data, c->len);
    free(c);
    return CKK_DLL_NoError;
}

int Multi_RemoteLogin(int id, int aPassword, char *aBuffer) {
    SOURCE(s, id, CKK_DLL_SourceNotFound);
    if (noDevice(s, aBuffer))
        return CKK_DLL_DeviceNotConnected;
    return CKK_DLL_NoError;
}
