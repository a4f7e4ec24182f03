package config

/**
 * Settings of one contacts stream; the source only keeps it.
 */
class ContactsConfig
