package com.branedor.hdvideodownloader;

public interface Constants
{
}
