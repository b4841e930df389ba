/*
 * Stand-in for the Windows window library user32 as far as the PMII capture path calls it
 * (com.sun.jna.platform.win32.User32.FindWindow, through JNA, from the 2D module's look-up of its
 * main window handle for the PMII capture UI). There are no Win32 windows on this machine, so a
 * window is never found: FindWindow answers NULL, which the caller takes as "no handle".
 * Build: see build.sh beside this file.
 */
#include <stddef.h>
#include <wchar.h>

void *FindWindowW(const wchar_t *className, const wchar_t *windowName)
{
    (void)className; (void)windowName;
    return NULL;
}

void *FindWindowA(const char *className, const char *windowName)
{
    (void)className; (void)windowName;
    return NULL;
}
