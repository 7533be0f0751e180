// Placeholder for Navigator/NavigatorIos.js: the JavaScript UI runs in the native engine and is not part of this source.
