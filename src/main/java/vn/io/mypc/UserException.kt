package vn.io.mypc

/** An error with a message meant to be shown to the user as-is. */
class UserException(message: String) : Exception(message)
