package com.ralrelor.tv.core.backup

/** The cloud backup is password-protected but no password was supplied. */
class BackupPasswordRequiredException :
    Exception("This backup is password-protected — enter its password to restore.")
