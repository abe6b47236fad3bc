/*
 * Stand-in for the Windows iphlpapi library, which this machine lacks. GetExtendedTcpTable
 * answers for IPv4 (2) and IPv6 (23) TCP listeners with their owner pid (class 3), read from the
 * machine's own /proc/net/tcp and /proc/net/tcp6 and the socket inodes under /proc/<pid>/fd.
 * Rows use the Windows layouts: 24 bytes for IPv4 and 56 bytes for IPv6, after a row count.
 */
#include <dirent.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define NO_ERROR 0
#define ERROR_INVALID_PARAMETER 87
#define ERROR_INSUFFICIENT_BUFFER 122
#define MIB_TCP_STATE_LISTEN 2

typedef struct {
  unsigned char address[16];
  unsigned char port[2];
  unsigned long inode;
  uint32_t pid;
} Listener;

/* Each group of 8 hex digits is a 32-bit word as the kernel holds it in memory. */
static void parse_address(const char *hex, unsigned char *address, int size) {
  for (int word = 0; word < size / 4; word++) {
    char group[9];
    memcpy(group, hex + word * 8, 8);
    group[8] = 0;
    uint32_t value = (uint32_t) strtoul(group, NULL, 16);
    memcpy(address + word * 4, &value, 4);
  }
}

static int read_listeners(int ipv6, Listener **result) {
  FILE *file = fopen(ipv6 ? "/proc/net/tcp6" : "/proc/net/tcp", "r");
  int count = 0, capacity = 0;
  *result = NULL;
  if (file == NULL) return 0;
  char line[512];
  if (fgets(line, sizeof line, file) == NULL) {
    fclose(file);
    return 0;
  }
  while (fgets(line, sizeof line, file) != NULL) {
    char local[33];
    unsigned port, state;
    unsigned long inode;
    if (sscanf(line, " %*d: %32[0-9A-Fa-f]:%x %*s %x %*s %*s %*s %*u %*u %lu",
        local, &port, &state, &inode) != 4 || state != 0x0A) {
      continue;
    }
    if (count == capacity) {
      capacity = capacity ? capacity * 2 : 16;
      *result = realloc(*result, capacity * sizeof(Listener));
    }
    Listener *listener = &(*result)[count++];
    memset(listener, 0, sizeof *listener);
    parse_address(local, listener->address, ipv6 ? 16 : 4);
    listener->port[0] = (unsigned char) (port >> 8);
    listener->port[1] = (unsigned char) port;
    listener->inode = inode;
  }
  fclose(file);
  return count;
}

/* Gives each listener the pid of the first process found holding its socket inode. */
static void find_owners(Listener *listeners, int count) {
  DIR *proc = opendir("/proc");
  if (proc == NULL) return;
  struct dirent *process;
  while ((process = readdir(proc)) != NULL) {
    char *end;
    unsigned long pid = strtoul(process->d_name, &end, 10);
    if (*end != 0 || pid == 0) continue;
    char path[64];
    snprintf(path, sizeof path, "/proc/%lu/fd", pid);
    DIR *fds = opendir(path);
    if (fds == NULL) continue;
    struct dirent *fd;
    while ((fd = readdir(fds)) != NULL) {
      char link[320], target[64];
      snprintf(link, sizeof link, "%s/%s", path, fd->d_name);
      ssize_t length = readlink(link, target, sizeof target - 1);
      unsigned long inode;
      if (length <= 0) continue;
      target[length] = 0;
      if (sscanf(target, "socket:[%lu]", &inode) != 1) continue;
      for (int index = 0; index < count; index++) {
        if (listeners[index].inode == inode && listeners[index].pid == 0) {
          listeners[index].pid = (uint32_t) pid;
        }
      }
    }
    closedir(fds);
  }
  closedir(proc);
}

int GetExtendedTcpTable(void *table, uint32_t *size, int sorted, uint32_t family, int tableClass,
    uint32_t reserved) {
  if (size == NULL || (family != 2 && family != 23) || tableClass != 3) {
    return ERROR_INVALID_PARAMETER;
  }
  int ipv6 = family == 23;
  size_t rowSize = ipv6 ? 56 : 24;
  Listener *listeners;
  int count = read_listeners(ipv6, &listeners);
  uint32_t needed = (uint32_t) (4 + count * rowSize);
  if (table == NULL || *size < needed) {
    *size = needed;
    free(listeners);
    return ERROR_INSUFFICIENT_BUFFER;
  }
  find_owners(listeners, count);
  unsigned char *out = table;
  uint32_t rows = (uint32_t) count, state = MIB_TCP_STATE_LISTEN;
  memset(out, 0, needed);
  memcpy(out, &rows, 4);
  for (int index = 0; index < count; index++) {
    unsigned char *row = out + 4 + index * rowSize;
    Listener *listener = &listeners[index];
    if (ipv6) {
      memcpy(row, listener->address, 16);
      memcpy(row + 20, listener->port, 2);
      memcpy(row + 48, &state, 4);
      memcpy(row + 52, &listener->pid, 4);
    } else {
      memcpy(row, &state, 4);
      memcpy(row + 4, listener->address, 4);
      memcpy(row + 8, listener->port, 2);
      memcpy(row + 20, &listener->pid, 4);
    }
  }
  free(listeners);
  return NO_ERROR;
}
