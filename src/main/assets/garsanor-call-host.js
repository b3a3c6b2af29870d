// Placeholder for the Element Call host script: part of the call page renderer, which cannot run here.
