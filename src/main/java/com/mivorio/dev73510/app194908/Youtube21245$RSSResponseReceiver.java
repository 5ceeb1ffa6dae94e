package com.mivorio.dev73510.app194908;
