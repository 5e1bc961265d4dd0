package com.zenrelor.extension.email;

/** Pool key of one mail connection; keys with equal fields share pooled connections. */
record ConnectionKey(String protocol, String host, int port, boolean ssl, String username, String password, int maxPoolSize) {
}
