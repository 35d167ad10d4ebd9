package com.ralrelor.tv.core.backup

/** The cloud backup password is incorrect. */
class BackupWrongPasswordException :
    Exception("Incorrect password for this encrypted backup.")
