/*
 * Runnable that, when run, deletes the entries directly inside the directory at path.
 */
package com.bravador.util;

class ClearDirectoryTask implements Runnable{
    
    private final String path;
    
    ClearDirectoryTask(String path){
        this.path = path;
    }
    @Override
    public void run() {
        FileUtils.clearDirectory(path);        
    }
    
}
