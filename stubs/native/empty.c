/*
 * Deliberately empty: built as liblept.so, libtess.so and libjsqlite.so so that
 * the Java side's System.loadLibrary calls for those names succeed. Nothing in
 * the app calls into them directly.
 */
