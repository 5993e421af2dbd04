package com.cynelia.ghostsoundsuarahantuoffline;

final class Audio533219$15
        implements ItemSelector.ExpansionListener {
    final AudioItem item;
    final Audio533219 audio;

    Audio533219$15(Audio533219 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onExpansionResult(ExpansionResult expansionResult) {
        Audio533219.handleExpansionResult(audio, item, expansionResult);
    }

    @Override
    public final void onExpansionError(String filename, int result) {
        // Only results -3 and -1 record the file name; any other error code is ignored.
        if (result != -3 && result != -1)
            return;
        audio.errorFilename = filename;
    }
}
