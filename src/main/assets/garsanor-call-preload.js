// Placeholder for the Element Call preload script: part of the call page renderer, which cannot run here.
